// Stand-in for Google's User Messaging Platform consent SDK (no network, no real forms); written for this project.
package com.google.android.ump;

import android.content.Context;

/** Only the debug geography is used; test device ids are accepted and ignored. */
public final class ConsentDebugSettings {
	final int geography;

	private ConsentDebugSettings(int geography) {
		this.geography = geography;
	}

	public interface DebugGeography {
		int DEBUG_GEOGRAPHY_DISABLED = 0;
		int DEBUG_GEOGRAPHY_EEA = 1;
	}

	public static final class Builder {
		private int geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

		public Builder(Context context) {}

		public Builder setDebugGeography(int geography) {
			this.geography = geography;
			return this;
		}

		public Builder addTestDeviceHashedId(String hashedId) {
			return this;
		}

		public ConsentDebugSettings build() {
			return new ConsentDebugSettings(geography);
		}
	}
}
