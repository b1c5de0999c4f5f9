// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public final class AppLovinSdk {
	private static AppLovinSdk instance;
	private static volatile boolean testLoadFailures;

	private AppLovinSdk() {}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) instance = new AppLovinSdk();
		return instance;
	}

	/** Answers (posted to the main looper) with a configuration for the default locale's country. */
	public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
		String country = Locale.getDefault().getCountry();
		AppLovinSdkConfiguration result = new AppLovinSdkConfiguration(country.isEmpty() ? "US" : country);
		new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(result));
	}

	/** Test control: while true, every loadAd answers onAdLoadFailed with 204 "No Fill". */
	public static void setTestLoadFailures(boolean fail) {
		testLoadFailures = fail;
	}

	public static boolean isTestLoadFailures() {
		return testLoadFailures;
	}

	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration config);
	}
}
