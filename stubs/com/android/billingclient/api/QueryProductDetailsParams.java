// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsParams {
	private final List<Product> list;

	private QueryProductDetailsParams(List<Product> list) { this.list = Collections.unmodifiableList(new ArrayList<>(list)); }

	public static Builder newBuilder() { return new Builder(); }

	public List<Product> getProductList() { return list; }

	public static final class Builder {
		private List<Product> list = Collections.emptyList();

		public Builder setProductList(List<Product> list) { this.list = list; return this; }

		public QueryProductDetailsParams build() { return new QueryProductDetailsParams(list); }
	}

	public static final class Product {
		private final String id, type;

		private Product(String id, String type) {
			this.id = id;
			this.type = type;
		}

		public static Builder newBuilder() { return new Builder(); }

		public String getProductId() { return id; }

		public String getProductType() { return type; }

		public static final class Builder {
			private String id, type;

			public Builder setProductId(String id) { this.id = id; return this; }

			public Builder setProductType(String type) { this.type = type; return this; }

			/**
			 * Unlike Play Billing, which throws when the product id or type was not set, this
			 * builds a Product that holds null.
			 */
			public Product build() { return new Product(id, type); }
		}
	}
}
