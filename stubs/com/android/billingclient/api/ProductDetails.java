// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

public final class ProductDetails {
	private final String id, type, title, desc;
	private final OneTimePurchaseOfferDetails offer;

	/**
	 * Filled straight from addTestProduct. Unlike the library's class, it has no name and no
	 * subscription offers.
	 */
	ProductDetails(String id, String type, String title, String desc, OneTimePurchaseOfferDetails offer) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.desc = desc;
		this.offer = offer;
	}

	/** The same product, offered under the given product type. */
	ProductDetails asType(String type) { return new ProductDetails(id, type, title, desc, offer); }

	public String getProductId() { return id; }

	public String getProductType() { return type; }

	public String getTitle() { return title; }

	public String getDescription() { return desc; }

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

	public static final class OneTimePurchaseOfferDetails {
		private final String price, currency;
		private final long micros;

		OneTimePurchaseOfferDetails(String price, long micros, String currency) {
			this.price = price;
			this.micros = micros;
			this.currency = currency;
		}

		public String getFormattedPrice() { return price; }

		public long getPriceAmountMicros() { return micros; }

		public String getPriceCurrencyCode() { return currency; }
	}
}
