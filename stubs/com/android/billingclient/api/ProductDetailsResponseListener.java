// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
