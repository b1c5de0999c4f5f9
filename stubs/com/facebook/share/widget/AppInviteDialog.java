// Stand-in for the Facebook SDK (no network): opens the app link as a web fallback would.
// Written for this project.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	/** Request code under which this dialog's results are passed to the CallbackManager. */
	public static final int REQUEST_CODE = 0xFACE;
	public static final String EXTRA_PREVIEW_IMAGE_URL = "preview_image_url";

	private final Activity activity;

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow() {
		return FacebookSdk.isInitialized();
	}

	public void registerCallback(CallbackManager manager, final FacebookCallback<Result> callback) {
		manager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data == null ? null : data.getExtras();
				callback.onSuccess(new Result(extras == null ? new Bundle() : extras));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				callback.onCancel();
			} else {
				callback.onError(new FacebookException("unexpected result code " + resultCode));
			}
		});
	}

	/**
	 * Unlike Facebook's dialog, this only starts an ACTION_VIEW activity for the app link, not for
	 * a result, so it never calls the callback registered above.
	 */
	public void show(AppInviteContent content) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.getApplinkUrl()))
				.putExtra(EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
		activity.startActivity(intent);
	}

	public static final class Result {
		private final Bundle data;

		Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}
}
