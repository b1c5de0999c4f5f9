/*
 * Shows alert dialogs with up to three buttons on the current Activity and reports which button
 * closed each one through nativeOnDialogFinished, tagged with the caller's dialog id. setActivity
 * and clearActivity store the activity under LOCK. showAlert reads it once and builds the dialog
 * on the UI thread.
 */
package com.ralvolor.escapethetitanic;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public final class DialogBridge {
	private static final String TAG = "EscapeTitanicDialog";

	private static final Object LOCK = new Object();
	private static Activity currentActivity;

	private DialogBridge() {
	}

	public static void setActivity(Activity activity) {
		synchronized (LOCK) {
			currentActivity = activity;
		}
	}

	/**
	 * Clears only on a match, so a late call from an old activity does not drop a newer one.
	 */
	public static void clearActivity(Activity activity) {
		synchronized (LOCK) {
			if (currentActivity == activity) {
				currentActivity = null;
			}
		}
	}

	/**
	 * Returns false and reports button -1 at once when no activity is set; otherwise returns true
	 * before the dialog appears, and the choice arrives later: 0 positive, 1 negative, 2 neutral,
	 * -1 on cancel.
	 */
	public static boolean showAlert(final int dialogId, final String title, final String message, final String[] buttons) {
		Activity activity;
		synchronized (LOCK) {
			activity = currentActivity;
		}
		if (activity == null) {
			Log.w(TAG, "No activity for dialog id=" + dialogId);
			nativeOnDialogFinished(dialogId, -1);
			return false;
		}

		activity.runOnUiThread(() -> {
			String[] labels = buttons != null ? buttons : new String[0];
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(title != null ? title : "")
					.setMessage(message != null ? message : "")
					.setOnCancelListener(di -> nativeOnDialogFinished(dialogId, -1));

			// Null or empty labels are skipped without shifting the others: {"OK", "", "Later"}
			// gives a positive button reporting 0 and a neutral one reporting 2.
			if (labels.length > 0 && labels[0] != null && !labels[0].isEmpty()) {
				builder.setPositiveButton(labels[0], (di, which) -> nativeOnDialogFinished(dialogId, 0));
			}
			if (labels.length > 1 && labels[1] != null && !labels[1].isEmpty()) {
				builder.setNegativeButton(labels[1], (di, which) -> nativeOnDialogFinished(dialogId, 1));
			}
			if (labels.length > 2 && labels[2] != null && !labels[2].isEmpty()) {
				builder.setNeutralButton(labels[2], (di, which) -> nativeOnDialogFinished(dialogId, 2));
			}

			builder.show();
		});
		return true;
	}

	private static native void nativeOnDialogFinished(int dialogId, int buttonIndex);
}
