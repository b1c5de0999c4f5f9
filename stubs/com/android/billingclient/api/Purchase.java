// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
	public @interface PurchaseState {
		int PURCHASED = 1;
		int PENDING = 2;
	}

	final String type;
	private final String product, order, pkg, token, json;
	private final long time;
	private final boolean acked;

	Purchase(String product, String type, String order, String pkg, String token, long time, boolean acked, String json) {
		this.product = product;
		this.type = type;
		this.order = order;
		this.pkg = pkg;
		this.token = token;
		this.time = time;
		this.acked = acked;
		this.json = json;
	}

	Purchase acknowledged() { return new Purchase(product, type, order, pkg, token, time, true, json); }

	public List<String> getProducts() { return Collections.singletonList(product); }

	public String getOrderId() { return order; }

	public String getPackageName() { return pkg; }

	public String getPurchaseToken() { return token; }

	public long getPurchaseTime() { return time; }

	/** The stand-in never leaves a purchase pending. */
	public int getPurchaseState() { return PurchaseState.PURCHASED; }

	public boolean isAcknowledged() { return acked; }

	public String getOriginalJson() { return json; }

	/**
	 * The library returns the store's signature of the purchase JSON; this stub always gives an
	 * empty string.
	 */
	public String getSignature() { return ""; }
}
