// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.sdk;

import android.content.Context;

/** Keeps the values given, for a test to read; null means never set. */
public final class AppLovinPrivacySettings {
	private static volatile Boolean userConsent;
	private static volatile Boolean doNotSell;

	private AppLovinPrivacySettings() {}

	public static void setHasUserConsent(boolean consent, Context context) {
		userConsent = consent;
	}

	public static void setDoNotSell(boolean value, Context context) {
		doNotSell = value;
	}

	public static boolean hasUserConsent(Context context) {
		return Boolean.TRUE.equals(userConsent);
	}

	public static boolean isUserConsentSet(Context context) {
		return userConsent != null;
	}

	public static boolean isDoNotSell(Context context) {
		return Boolean.TRUE.equals(doNotSell);
	}
}
