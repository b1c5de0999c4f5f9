// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingFlowParams {
	private final List<ProductDetailsParams> list;

	private BillingFlowParams(List<ProductDetailsParams> list) { this.list = Collections.unmodifiableList(new ArrayList<>(list)); }

	public static Builder newBuilder() { return new Builder(); }

	List<ProductDetailsParams> getProductDetailsParamsList() { return list; }

	public static final class Builder {
		private List<ProductDetailsParams> list = Collections.emptyList();

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { this.list = list; return this; }

		public BillingFlowParams build() { return new BillingFlowParams(list); }
	}

	public static final class ProductDetailsParams {
		private final ProductDetails details;

		private ProductDetailsParams(ProductDetails details) { this.details = details; }

		public static Builder newBuilder() { return new Builder(); }

		ProductDetails getProductDetails() { return details; }

		/**
		 * Unlike the library's builder, there is no offer token, so only one-time products can be
		 * bought.
		 */
		public static final class Builder {
			private ProductDetails details;

			public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }

			public ProductDetailsParams build() {
				if (details == null) {
					throw new IllegalArgumentException("ProductDetails is required");
				}
				return new ProductDetailsParams(details);
			}
		}
	}
}
