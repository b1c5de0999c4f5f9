// Stand-in for Google's User Messaging Platform consent SDK (no network, no real forms); written for this project.
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
