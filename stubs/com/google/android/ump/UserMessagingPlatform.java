// Stand-in for Google's User Messaging Platform consent SDK (no network, no real forms); written for this project.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
	// Process-wide consent state; a test starts over with getConsentInformation(ctx).reset().
	private static final ConsentInformation info = new ConsentInformation();

	private UserMessagingPlatform() {}

	public static ConsentInformation getConsentInformation(Context context) {
		return info;
	}

	/** "Shows" the form only when consent is REQUIRED, which records OBTAINED (no IABTCF_ values are written). */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		post(() -> {
			if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) info.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
			listener.onConsentFormDismissed(null);
		});
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		post(() -> listener.onConsentFormDismissed(null));
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
