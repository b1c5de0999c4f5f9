// Stand-in for Google's User Messaging Platform consent SDK (no network, no real forms); written for this project.
package com.google.android.ump;

public final class ConsentRequestParameters {
	final ConsentDebugSettings debugSettings;

	private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
		this.debugSettings = debugSettings;
	}

	public static final class Builder {
		private ConsentDebugSettings debugSettings;

		public Builder setTagForUnderAgeOfConsent(boolean underAge) {
			return this;
		}

		public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
			debugSettings = settings;
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters(debugSettings);
		}
	}
}
