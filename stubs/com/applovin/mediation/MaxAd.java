// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.mediation;

public final class MaxAd {
	private final String adUnitId;

	public MaxAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
