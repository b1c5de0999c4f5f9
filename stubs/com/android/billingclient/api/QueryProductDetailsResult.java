// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
	private final List<ProductDetails> list;

	QueryProductDetailsResult(List<ProductDetails> list) { this.list = Collections.unmodifiableList(list); }

	public List<ProductDetails> getProductDetailsList() { return list; }
}
