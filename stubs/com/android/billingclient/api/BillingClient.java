// Stand-in for Google Play Billing written for this project: no network, no store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
	public @interface ProductType {
		String INAPP = "inapp";
	}

	public @interface BillingResponseCode {
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
		int NETWORK_ERROR = 12;
	}

	private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
	private static final BillingResult CANCELED = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
	private static final BillingResult NOT_OWNED = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
	private static final BillingResult DISCONNECTED = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client not ready");

	// The store, shared by every client of the process and guarded by BillingClient.class; only the test-control statics fill it.
	private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<>();
	private static boolean payNext;
	private static int orders;

	private final Context context;
	private final PurchasesUpdatedListener listener;
	private boolean ready;
	private boolean closed;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) { return new Builder(context); }

	/** Test control: puts a one-time product in the catalogue (replacing one with the same id). */
	public static synchronized void addTestProduct(String productId, String title, String description, String formattedPrice, long priceAmountMicros, String currencyCode) {
		ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode);
		catalogue.put(productId, new ProductDetails(productId, ProductType.INAPP, title, description, offer));
	}

	/** Test control: the next launched billing flow pays instead of being cancelled. */
	public static synchronized void payNextFlow() { payNext = true; }

	/** Test control: empties the catalogue and the owned purchases and clears payNextFlow. */
	public static synchronized void resetTestState() {
		catalogue.clear();
		owned.clear();
		payNext = false;
	}

	public synchronized boolean isReady() { return ready; }

	public synchronized void endConnection() {
		ready = false;
		closed = true;
	}

	/**
	 * The stub reports OK on the next main-looper turn unless endConnection ran, and never calls
	 * onBillingServiceDisconnected. The library connects to the Play Store service and can report
	 * a disconnect.
	 */
	public void startConnection(BillingClientStateListener l) {
		post(() -> {
			boolean ok;
			synchronized (this) {
				ok = ready = !closed;
			}
			l.onBillingSetupFinished(ok ? OK : DISCONNECTED);
		});
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
		boolean ok = isReady();
		Map<String, ProductDetails> found = new LinkedHashMap<>();
		synchronized (BillingClient.class) {
			for (QueryProductDetailsParams.Product p : params.getProductList()) {
				ProductDetails d = catalogue.get(p.getProductId());
				if (ok && d != null) {
					found.put(d.getProductId(), d.asType(p.getProductType()));
				}
			}
		}
		QueryProductDetailsResult result = new QueryProductDetailsResult(new ArrayList<>(found.values()));
		post(() -> l.onProductDetailsResponse(ok ? OK : DISCONNECTED, result));
	}

	/**
	 * No purchase screen appears, unlike in the library. payNextFlow decides the outcome: one
	 * unacknowledged purchase, or otherwise USER_CANCELED with null purchases. Either way the
	 * method returns OK.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!isReady()) {
			return DISCONNECTED;
		}
		if (params.getProductDetailsParamsList().isEmpty()) {
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details");
		}
		ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
		List<Purchase> paid = null;
		synchronized (BillingClient.class) {
			if (payNext) {
				payNext = false;
				Purchase p = newPurchase(product);
				owned.put(p.getPurchaseToken(), p);
				paid = Collections.singletonList(p);
			}
		}
		List<Purchase> purchases = paid;
		post(() -> listener.onPurchasesUpdated(purchases != null ? OK : CANCELED, purchases));
		return OK;
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
		boolean ok = isReady();
		List<Purchase> list = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (Purchase p : owned.values()) {
				if (ok && p.type.equals(params.getProductType())) {
					list.add(p);
				}
			}
		}
		post(() -> l.onQueryPurchasesResponse(ok ? OK : DISCONNECTED, list));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
		BillingResult r = settle(params.getPurchaseToken(), false);
		post(() -> l.onAcknowledgePurchaseResponse(r));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
		BillingResult r = settle(params.getPurchaseToken(), true);
		post(() -> l.onConsumeResponse(r, params.getPurchaseToken()));
	}

	/** Removes (consume) or acknowledges the owned purchase with this token. */
	private BillingResult settle(String token, boolean consume) {
		if (!isReady()) {
			return DISCONNECTED;
		}
		synchronized (BillingClient.class) {
			Purchase p = owned.get(token);
			if (p == null) {
				return NOT_OWNED;
			}
			if (consume) {
				owned.remove(token);
			} else {
				owned.put(token, p.acknowledged());
			}
			return OK;
		}
	}

	/** Caller holds BillingClient.class. */
	private Purchase newPurchase(ProductDetails product) {
		String id = product.getProductId();
		String order = "GPA.STUB-" + ++orders;
		String pkg = context.getPackageName();
		String token = UUID.randomUUID().toString();
		long time = System.currentTimeMillis();
		String json = "{\"orderId\":" + JSONObject.quote(order) + ",\"packageName\":" + JSONObject.quote(pkg) + ",\"productId\":" + JSONObject.quote(id)
				+ ",\"purchaseTime\":" + time + ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
		return new Purchase(id, product.getProductType(), order, pkg, token, time, false, json);
	}

	private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) { this.context = context; }

		public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

		/**
		 * Ignored by this stub. In the library, build fails without pending-purchase support, and
		 * the option takes effect.
		 */
		public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

		public Builder enableAutoServiceReconnection() { return this; }

		public BillingClient build() {
			if (context == null || listener == null) {
				throw new IllegalArgumentException("Context and listener are required");
			}
			return new BillingClient(context, listener);
		}
	}
}
