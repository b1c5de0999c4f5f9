// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

/** The blank test ad behind one ad unit; every callback is posted to the main looper. */
final class BlankAd {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final MaxAd ad;
	MaxAdListener listener;
	boolean ready;

	BlankAd(String adUnitId) {
		ad = new MaxAd(adUnitId);
	}

	void load() {
		boolean fail = AppLovinSdk.isTestLoadFailures();
		main.post(() -> {
			if (fail) {
				if (listener != null) listener.onAdLoadFailed(ad.getAdUnitId(), new MaxError(204, "No Fill"));
			} else {
				ready = true;
				if (listener != null) listener.onAdLoaded(ad);
			}
		});
	}

	void show(boolean rewarded) {
		if (!ready) {
			main.post(() -> {
				if (listener != null) listener.onAdDisplayFailed(ad, new MaxError(-24, "Ad not ready"));
			});
			return;
		}
		ready = false;
		main.post(() -> {
			if (listener != null) listener.onAdDisplayed(ad);
		});
		if (rewarded) main.post(() -> {
			if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward(1));
		});
		main.post(() -> {
			if (listener != null) listener.onAdHidden(ad);
		});
	}
}
