/*
 * Shows the Facebook SDK app invite dialog for an Activity. init must run first: it initializes
 * the SDK, creates the callback manager and stores the activity and both invite URLs in fields
 * that showInviteDialog later reads. Each showInviteDialog call builds invite content from those
 * URLs, opens a new dialog and only logs its outcome.
 */
package com.solvibex.fbinvite;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

public class FBInviteDialog {

    /**
     * Created in init and handed to every dialog's registerCallback; null until init runs.
     */
    CallbackManager sCallbackManager;

    /**
     * Activity that each new dialog is attached to.
     */
    Activity cur_act;

    String appLinkUrl;
    String previewImageUrl;

    /**
     * Calling init again replaces the stored activity and creates a fresh callback manager.
     */
    public void init(Activity act) {
        FacebookSdk.sdkInitialize(act.getApplicationContext());
        sCallbackManager = CallbackManager.Factory.create();
        cur_act = act;
        appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        previewImageUrl = "http://games.example/titanicscr.png";
    }
    public void showInviteDialog(){
        // When the SDK reports the dialog cannot be shown, the call does nothing and no callback
        // fires.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog dialog = new AppInviteDialog(cur_act);
            // The callback is registered before show so that success, cancel and error each reach
            // one of these debug logs.
            dialog.registerCallback(sCallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.d( "Test List: ","AppInviteDialog onSuccess "+result.getData().toString());
                        }

                        @Override
                        public void onCancel() {
                            Log.d( "Test List: ","AppInviteDialog onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.d( "Test List: ","AppInviteDialog onError: "+e.getMessage() );
                        }
                    });
            dialog.show(content);
        }
    }
}
