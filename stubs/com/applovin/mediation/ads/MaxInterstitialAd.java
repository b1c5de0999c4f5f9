// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
	private final BlankAd ad;

	public MaxInterstitialAd(String adUnitId, Activity activity) {
		ad = new BlankAd(adUnitId);
	}

	public void setListener(MaxAdListener listener) {
		ad.listener = listener;
	}

	public void loadAd() {
		ad.load();
	}

	public boolean isReady() {
		return ad.ready;
	}

	public void showAd(Activity activity) {
		ad.show(false);
	}
}
