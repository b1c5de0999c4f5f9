/*
 * Shows a rating dialog whose layout, view ids and window background are looked up by name in the
 * host app's resources, so the library carries none of its own. The caller sets the context and
 * package name before showing it, and onSaveInstanceState keeps the name across recreation. A
 * five-star rating opens the package's store page, falling back to a market link; any other rating
 * opens an e-mail chooser. After either, the dialog cancels itself.
 */
package com.galrafen.ratedlg;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Toast;

public class RateFragment extends VADialogFragment {
    private String package_name = "";
    public static final String TAG = "RateFragment";
    /**
     * Both onCreateDialog and onCreateView read resources and the package name through this, so it
     * must be non-null when they run.
     */
    Context context;
    private ImageButton closeBtn;
    private RatingBar ratingBar;
    
    /**
     * Returns a new fragment with an empty argument bundle but sets neither context nor package
     * name, so callers still need setAct and setPackageName.
     */
    public RateFragment newInstance() {
    	RateFragment frag = new RateFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    } 
    
    public void setAct(Context p_context) {
    	context = p_context;
    }
    
    public void setPackageName(String pname) {
    	package_name = pname;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dlg = super.onCreateDialog(savedInstanceState);
    	// A fragment that the system recreates, after a rotation for instance, had no setAct or
    	// setPackageName call: it takes its activity and the package name it saved.
    	if (context == null) context = getActivity();
    	// Because a default is passed, the current name stays if the bundle has no such key.
    	if (savedInstanceState != null) package_name = savedInstanceState.getString("package_name", package_name);
    	Resources activityRes = context.getResources();
    	// getIdentifier searches the host app's package by name and returns 0 when no drawable of
    	// that name exists.
    	int backResId = activityRes.getIdentifier("nupp_taust_kitsas", "drawable", context.getPackageName());
    	dlg.getWindow().setBackgroundDrawableResource(backResId);
    	return dlg;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// This key must match the one read back in onCreateDialog, or the name is lost when the
    	// fragment is recreated.
    	outState.putString("package_name", package_name);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	String packageName = context.getPackageName();
    	// These ids resolve at runtime, so the host app must ship a rate_dlg layout that contains
    	// views named closeBtn and rating_bar.
    	int layoutID = context.getResources().getIdentifier("rate_dlg", "layout", packageName);
    	int closeBtnID = context.getResources().getIdentifier("closeBtn", "id", packageName);
    	int rating_barID = context.getResources().getIdentifier("rating_bar", "id", packageName);
    	
        View view = inflater.inflate(layoutID, container);
        closeBtn = view.findViewById(closeBtnID);
        
        Log.d("Test List: ", "CustomRating here ");
        
        closeBtn.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v){
            if (v.equals(closeBtn)){
                // Unlike dismiss, cancel also runs any cancel listener before the dialog closes.
                getDialog().cancel();
            }
          }
        });
        
        ratingBar = view.findViewById(rating_barID);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
                ratingBar.setRating(rating);
                Log.d("Test List: ", "CustomRating " + rating);
                // A full rating opens the store page; anything else asks for feedback by e-mail
                if (rating == 5) {
                    // For a package name a.b, the link ends in details?id=a.b.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+package_name);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the intent, which sends control to the fallbacks below.
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // Without an app for the web page, a store app may still take its own link.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="+package_name)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "No app can open the store.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // ACTION_SENDTO with a mailto: URI offers only apps that handle e-mail, and
                    // the chooser asks the user to pick one each time.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback From Escape The Titanic");
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
                // This runs after both branches, even when no app was found, so any rating change
                // closes the dialog.
                getDialog().cancel();
            }
        });
        return view;
    }
}
