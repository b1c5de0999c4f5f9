// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

public final class ConsumeParams {
	private final String token;

	private ConsumeParams(String token) { this.token = token; }

	public static Builder newBuilder() { return new Builder(); }

	public String getPurchaseToken() { return token; }

	public static final class Builder {
		private String token;

		public Builder setPurchaseToken(String token) { this.token = token; return this; }

		public ConsumeParams build() { return new ConsumeParams(token); }
	}
}
