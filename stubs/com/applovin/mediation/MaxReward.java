// Stand-in for the AppLovin MAX SDK (no network, no real ads); written for this project.
package com.applovin.mediation;

public final class MaxReward {
	private final int amount;

	public MaxReward(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}
}
