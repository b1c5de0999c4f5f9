// Stand-in for the Facebook SDK (no network): only records initialisation. Written for this project.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static volatile boolean initialized;

	private FacebookSdk() {}

	public static void sdkInitialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** Test control: forget a previous sdkInitialize. */
	public static void resetForTest() {
		initialized = false;
	}
}
