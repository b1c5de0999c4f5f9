// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.sdk;

public final class AppLovinSdkInitializationConfiguration {
	private AppLovinSdkInitializationConfiguration() {}

	public static Builder builder(String sdkKey) {
		return new Builder();
	}

	public static final class Builder {
		Builder() {}

		public Builder setMediationProvider(String provider) {
			return this;
		}

		public AppLovinSdkInitializationConfiguration build() {
			return new AppLovinSdkInitializationConfiguration();
		}
	}
}
