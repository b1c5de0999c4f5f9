// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
	private final String countryCode;

	AppLovinSdkConfiguration(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
