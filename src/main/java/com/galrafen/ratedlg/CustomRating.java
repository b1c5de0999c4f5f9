/*
 * Shows a rating dialog on the activity's UI thread, passing it the activity and the package name
 * that its store links use.
 */
package com.galrafen.ratedlg;

import android.app.Activity;

public class CustomRating {
	
    public void show(final String package_name, final Activity p_activity) {
    	p_activity.runOnUiThread(new Runnable() {
            public void run() {
            	RateFragment rf = new RateFragment();
            	rf.setAct(p_activity);
            	rf.setPackageName(package_name);
            	rf.show(p_activity.getFragmentManager(), RateFragment.TAG);
            }
		});	
    }
}
