// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
	// One instance per ad unit id.
	private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

	private final BlankAd ad;

	private MaxRewardedAd(String adUnitId) {
		ad = new BlankAd(adUnitId);
	}

	public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
		MaxRewardedAd rewarded = instances.get(adUnitId);
		if (rewarded == null) {
			rewarded = new MaxRewardedAd(adUnitId);
			instances.put(adUnitId, rewarded);
		}
		return rewarded;
	}

	public void setListener(MaxRewardedAdListener listener) {
		ad.listener = listener;
	}

	public void loadAd() {
		ad.load();
	}

	public boolean isReady() {
		return ad.ready;
	}

	public void showAd(Activity activity) {
		ad.show(true);
	}
}
