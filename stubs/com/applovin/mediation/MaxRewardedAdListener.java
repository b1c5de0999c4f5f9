// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
	void onUserRewarded(MaxAd ad, MaxReward reward);
}
