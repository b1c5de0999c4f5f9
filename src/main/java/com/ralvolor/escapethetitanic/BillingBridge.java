/*
 * Connects the game's native layer to Google Play Billing through one shared, lazily built
 * BillingClient and reports outcomes through the native* callbacks rather than return values. The
 * queryProducts, purchase and restore calls wrap their work in a Runnable and hand it to connect.
 * connect queues the work in pendingWhenReady and runs the queue once the client finishes setup,
 * or sends one failure per queued item if setup fails. All mutable static state (context,
 * activity, client, product cache, queue, connecting flag) is guarded by LOCK, while library calls
 * mostly run outside it. initialize or setActivity must supply a context before any billing work
 * can start.
 */
package com.ralvolor.escapethetitanic;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BillingBridge {
	private static final String TAG = "EscapeTitanicBilling";

	/**
	 * Result codes handed to the native callbacks in place of the library's BillingResponseCode
	 * values; mapResponse folds each library code into one of these, for example
	 * SERVICE_DISCONNECTED and NETWORK_ERROR both become 3.
	 */
	private static final int S3E_AND_BILLING_OK = 0;
	private static final int S3E_AND_BILLING_USER_CANCELED = 1;
	private static final int S3E_AND_BILLING_BILLING_UNAVAILABLE = 3;
	private static final int S3E_AND_BILLING_ITEM_UNAVAILABLE = 4;
	private static final int S3E_AND_BILLING_DEVELOPER_ERROR = 5;
	private static final int S3E_AND_BILLING_ERROR = 6;
	private static final int S3E_AND_BILLING_ITEM_ALREADY_OWNED = 7;
	private static final int S3E_AND_BILLING_ITEM_NOT_OWNED = 8;

	/**
	 * Every product id the game sells: used as the default list when queryProducts gets no usable
	 * ids, and as the filter for which owned products restore reports.
	 */
	private static final Set<String> KNOWN_PRODUCTS = new LinkedHashSet<>();
	/**
	 * Products that acknowledgeIfNeeded skips, leaving those purchases to be finished through
	 * consume.
	 */
	private static final Set<String> CONSUMABLES = new LinkedHashSet<>();

	static {
		KNOWN_PRODUCTS.add("all_hints_12345");
		KNOWN_PRODUCTS.add("all_answers_12345");
		KNOWN_PRODUCTS.add("continue_all_hints_12345");
		KNOWN_PRODUCTS.add("continue_all_answers_12345");
		KNOWN_PRODUCTS.add("3_answers_all_hints");
		KNOWN_PRODUCTS.add("coins_tier1");
		KNOWN_PRODUCTS.add("coins_tier2");
		KNOWN_PRODUCTS.add("coins_tier3");
		KNOWN_PRODUCTS.add("coins_tier4");
		KNOWN_PRODUCTS.add("coins_tier5");
		KNOWN_PRODUCTS.add("starter_pack");
		KNOWN_PRODUCTS.add("remove_ads");

		CONSUMABLES.add("coins_tier1");
		CONSUMABLES.add("coins_tier2");
		CONSUMABLES.add("coins_tier3");
		CONSUMABLES.add("coins_tier4");
		CONSUMABLES.add("coins_tier5");
		CONSUMABLES.add("starter_pack");
	}

	/**
	 * Guards every mutable static field below; Java monitors are reentrant, so queued actions that
	 * take LOCK again still work when drainReadyLocked runs them while it is held.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Cache of details from earlier queries, keyed by product id; purchase needs an entry here to
	 * launch the billing flow, and stop empties it.
	 */
	private static final Map<String, ProductDetails> productDetails = new HashMap<>();
	/**
	 * Actions waiting for a connected client, run in arrival order by connect or
	 * onBillingSetupFinished, or each answered with a failure if setup fails.
	 */
	private static final List<Runnable> pendingWhenReady = new ArrayList<>();

	private static Context appContext;
	private static Activity currentActivity;
	private static BillingClient billingClient;
	/**
	 * True while a startConnection call is outstanding, so concurrent connect calls only queue
	 * their action instead of starting a second connection.
	 */
	private static boolean connecting;

	private BillingBridge() {
	}

	/**
	 * Stores the application context rather than the given one, so the long-lived static field
	 * does not hold an Activity, and builds the client if none exists; a null context is ignored.
	 */
	public static void initialize(Context context) {
		if (context == null) {
			return;
		}
		synchronized (LOCK) {
			appContext = context.getApplicationContext();
			ensureClientLocked();
		}
	}

	/**
	 * A non-null activity becomes the target for launchBillingFlow and also supplies the context;
	 * passing null only clears the activity and keeps the existing client and context.
	 */
	public static void setActivity(Activity activity) {
		synchronized (LOCK) {
			currentActivity = activity;
			if (currentActivity != null) {
				appContext = activity.getApplicationContext();
				ensureClientLocked();
			}
		}
	}

	/**
	 * Clears only if the stored activity is this one, so an older activity going away after a
	 * newer one was set leaves the newer one in place.
	 */
	public static void clearActivity(Activity activity) {
		synchronized (LOCK) {
			if (currentActivity == activity) {
				currentActivity = null;
			}
		}
	}

	/**
	 * Returns false only when no context has been supplied yet; otherwise it starts connecting
	 * with no queued action, so the connection outcome itself is not reported to native code.
	 */
	public static boolean start(String productsCsv) {
		synchronized (LOCK) {
			ensureClientLocked();
			if (billingClient == null) {
				return false;
			}
		}
		connect(null);
		return true;
	}

	/**
	 * Drops queued actions without reporting them, ends the connection and discards the client and
	 * cached details; appContext stays, so the next call that needs billing builds a fresh client.
	 */
	public static void stop() {
		synchronized (LOCK) {
			pendingWhenReady.clear();
			connecting = false;
			if (billingClient != null) {
				billingClient.endConnection();
				billingClient = null;
			}
			productDetails.clear();
		}
	}

	/**
	 * True only while a client exists and is connected, so it reads false before the first
	 * successful setup.
	 */
	public static boolean isSupported() {
		synchronized (LOCK) {
			return billingClient != null && billingClient.isReady();
		}
	}

	/**
	 * Always returns true; results arrive later through nativeOnProducts, or through
	 * nativeOnPurchase with BILLING_UNAVAILABLE if no client can be built.
	 */
	public static boolean queryProducts(String[] productIds) {
		// Normalized on the caller's thread, so the queued action works on its own new list rather
		// than the caller's array.
		final List<String> products = normalizeProducts(productIds);
		connect(new Runnable() {
			@Override
			public void run() {
				queryProductsReady(products);
			}
		});
		return true;
	}

	/**
	 * A missing id is reported at once through nativeOnPurchase with DEVELOPER_ERROR; otherwise
	 * the outcome arrives later through nativeOnPurchase, either from a launch failure or from
	 * onPurchasesUpdated.
	 */
	public static boolean purchase(String productId, boolean isSubscription) {
		if (productId == null || productId.isEmpty()) {
			nativeOnPurchase(S3E_AND_BILLING_DEVELOPER_ERROR, "Missing product id", null, null, null, null, 0, 1, null, null);
			return false;
		}
		connect(new Runnable() {
			@Override
			public void run() {
				purchaseReady(productId);
			}
		});
		return true;
	}

	/**
	 * Results arrive through nativeOnRestore once connected; if no client can be built, the
	 * failure instead comes through nativeOnPurchase from connect.
	 */
	public static boolean restore() {
		connect(new Runnable() {
			@Override
			public void run() {
				restoreReady();
			}
		});
		return true;
	}

	/**
	 * Unlike the other calls this does not wait for a connection: with an empty token or a client
	 * that is not ready it returns false and sends no callback, otherwise the result comes through
	 * nativeOnConsume.
	 */
	public static boolean consume(String purchaseToken) {
		if (purchaseToken == null || purchaseToken.isEmpty()) {
			return false;
		}
		BillingClient client;
		synchronized (LOCK) {
			client = billingClient;
		}
		if (client == null || !client.isReady()) {
			Log.w(TAG, "consume skipped: billing not ready");
			return false;
		}
		client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), (BillingResult result, String token) -> {
			Log.i(TAG, "consume result=" + result.getResponseCode() + " " + result.getDebugMessage());
			nativeOnConsume(mapResponse(result), result.getDebugMessage());
		});
		return true;
	}

	/**
	 * Builds the client at most once between stop calls and only once a context is known; the
	 * caller must hold LOCK. Pending one-time purchases are enabled, so purchases can arrive in
	 * the PENDING state that mapPurchaseState reports as 4.
	 */
	private static void ensureClientLocked() {
		if (billingClient != null || appContext == null) {
			return;
		}
		billingClient = BillingClient.newBuilder(appContext)
				.setListener(BillingBridge::onPurchasesUpdated)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();
	}

	/**
	 * Queues readyAction and makes sure it runs once the client is connected: immediately if
	 * already ready, after the outstanding setup if one is in flight, or after a new
	 * startConnection otherwise. A null action only triggers connecting.
	 */
	private static void connect(Runnable readyAction) {
		BillingClient client;
		synchronized (LOCK) {
			ensureClientLocked();
			client = billingClient;
			// No context yet: a non-null action is answered with a single BILLING_UNAVAILABLE
			// purchase callback, whatever kind of request it was.
			if (client == null) {
				if (readyAction != null) {
					nativeOnPurchase(S3E_AND_BILLING_BILLING_UNAVAILABLE, "Billing unavailable", null, null, null, null, 0, 1, null, null);
				}
				return;
			}
			if (readyAction != null) {
				pendingWhenReady.add(readyAction);
			}
			// Already connected: runs the whole queue now on the calling thread, including any
			// actions still queued from before.
			if (client.isReady()) {
				drainReadyLocked();
				return;
			}
			if (connecting) {
				return;
			}
			connecting = true;
		}

		// startConnection is called outside LOCK; the flag set above keeps other callers from
		// starting a second one meanwhile.
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				List<Runnable> ready = Collections.emptyList();
				synchronized (LOCK) {
					connecting = false;
					// Checks isReady as well as the code, and that stop has not nulled the client
					// in the meantime; otherwise each queued action gets one failure callback.
					if (result.getResponseCode() == S3E_AND_BILLING_OK && billingClient != null && billingClient.isReady()) {
						ready = new ArrayList<>(pendingWhenReady);
						pendingWhenReady.clear();
					} else {
						failPendingLocked(mapResponse(result), result.getDebugMessage());
					}
				}
				// Actions run on the listener's thread from a copy taken under the lock, after the
				// lock is released.
				for (Runnable action : ready) {
					action.run();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only clears the flag so a later connect can start a new connection; queued
				// actions are neither run nor failed here.
				synchronized (LOCK) {
					connecting = false;
				}
			}
		});
	}

	/**
	 * The caller must hold LOCK. The queue is copied and cleared before the loop, so each action
	 * runs exactly once.
	 */
	private static void drainReadyLocked() {
		List<Runnable> ready = new ArrayList<>(pendingWhenReady);
		pendingWhenReady.clear();
		for (Runnable action : ready) {
			action.run();
		}
	}

	/**
	 * Sends one purchase-style failure callback per queued action, whatever each action was for,
	 * so native code gets as many answers as requests were queued. The caller must hold LOCK.
	 */
	private static void failPendingLocked(int responseCode, String message) {
		int count = pendingWhenReady.size();
		pendingWhenReady.clear();
		for (int i = 0; i < count; i++) {
			nativeOnPurchase(responseCode, message, null, null, null, null, 0, 1, null, null);
		}
	}

	/**
	 * Rechecks readiness because the client may have been stopped since the action was queued.
	 * Every id is queried as an INAPP one-time product.
	 */
	private static void queryProductsReady(List<String> productIds) {
		BillingClient client;
		synchronized (LOCK) {
			client = billingClient;
		}
		if (client == null || !client.isReady()) {
			nativeOnProducts(S3E_AND_BILLING_BILLING_UNAVAILABLE, "Billing unavailable", new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0]);
			return;
		}
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		for (String id : productIds) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(id)
					.setProductType(BillingClient.ProductType.INAPP)
					.build());
		}
		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (BillingResult result, QueryProductDetailsResult details) -> handleProductDetails(result, details));
	}

	/**
	 * Caches every returned ProductDetails, then flattens them into seven arrays that share an
	 * index, so entry i of each describes the same product. Requested ids the store did not return
	 * are simply absent, and the mapped response code is passed on even when the list is partial
	 * or empty.
	 */
	private static void handleProductDetails(BillingResult result, QueryProductDetailsResult details) {
		int response = mapResponse(result);
		// A null result object or list is treated as an empty reply.
		List<ProductDetails> list = details != null && details.getProductDetailsList() != null ? details.getProductDetailsList() : Collections.emptyList();
		synchronized (LOCK) {
			for (ProductDetails pd : list) {
				productDetails.put(pd.getProductId(), pd);
			}
		}
		String[] ids = new String[list.size()];
		String[] types = new String[list.size()];
		String[] prices = new String[list.size()];
		String[] amountMicros = new String[list.size()];
		String[] currencies = new String[list.size()];
		String[] titles = new String[list.size()];
		String[] descriptions = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ProductDetails pd = list.get(i);
			ProductDetails.OneTimePurchaseOfferDetails offer = pd.getOneTimePurchaseOfferDetails();
			ids[i] = pd.getProductId();
			types[i] = pd.getProductType();
			// Without a one-time offer the price fields fall back to an empty price, "0" micros
			// and an empty currency.
			prices[i] = offer != null ? fontSafePrice(offer.getFormattedPrice(), offer.getPriceAmountMicros(), offer.getPriceCurrencyCode()) : "";
			amountMicros[i] = offer != null ? Long.toString(offer.getPriceAmountMicros()) : "0";
			currencies[i] = offer != null ? offer.getPriceCurrencyCode() : "";
			titles[i] = pd.getTitle();
			descriptions[i] = pd.getDescription();
		}
		nativeOnProducts(response, result.getDebugMessage(), ids, types, prices, amountMicros, currencies, titles, descriptions);
	}

	/**
	 * Uses cached details when an earlier query returned this product; otherwise fetches them
	 * first.
	 */
	private static void purchaseReady(String productId) {
		ProductDetails details;
		synchronized (LOCK) {
			details = productDetails.get(productId);
		}
		if (details == null) {
			purchaseAfterFreshQuery(productId);
			return;
		}
		launchPurchase(productId, details);
	}

	/**
	 * Queries only this product and routes the reply through handleProductDetails, so native code
	 * also receives a nativeOnProducts callback before the purchase starts or fails.
	 */
	private static void purchaseAfterFreshQuery(String productId) {
		BillingClient client;
		synchronized (LOCK) {
			client = billingClient;
		}
		if (client == null || !client.isReady()) {
			nativeOnPurchase(S3E_AND_BILLING_BILLING_UNAVAILABLE, "Billing unavailable", productId, null, null, null, 0, 1, null, null);
			return;
		}
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		products.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(BillingClient.ProductType.INAPP)
				.build());
		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (BillingResult result, QueryProductDetailsResult details) -> {
			handleProductDetails(result, details);
			ProductDetails pd;
			synchronized (LOCK) {
				pd = productDetails.get(productId);
			}
			// Still not cached after the reply, so the store did not return this id: reported as
			// ITEM_UNAVAILABLE with the store's debug message.
			if (pd == null) {
				nativeOnPurchase(S3E_AND_BILLING_ITEM_UNAVAILABLE, result.getDebugMessage(), productId, null, null, null, 0, 1, null, null);
			} else {
				launchPurchase(productId, pd);
			}
		});
	}

	/**
	 * Needs a stored Activity to launch the billing UI; without one, or without a ready client,
	 * the failure is reported at once.
	 */
	private static void launchPurchase(String productId, ProductDetails details) {
		Activity activity;
		BillingClient client;
		synchronized (LOCK) {
			activity = currentActivity;
			client = billingClient;
		}
		if (activity == null || client == null || !client.isReady()) {
			nativeOnPurchase(S3E_AND_BILLING_BILLING_UNAVAILABLE, "Billing UI unavailable", productId, null, null, null, 0, 1, null, null);
			return;
		}

		BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(details)
				.build();
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(productParams))
				.build();
		// launchBillingFlow runs on the UI thread. OK here only means the flow started; the
		// purchase outcome, including cancellation, arrives through onPurchasesUpdated.
		activity.runOnUiThread(() -> {
			BillingResult result = client.launchBillingFlow(activity, flowParams);
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				nativeOnPurchase(mapResponse(result), result.getDebugMessage(), productId, null, null, null, 0, 1, null, null);
			}
		});
	}

	/**
	 * Listener registered on the client for purchase results. A failure, cancellation or empty
	 * list yields one callback with no product id; a success yields one callback per product in
	 * each purchase, after acknowledgement of non-consumables has been requested.
	 */
	private static void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		int response = mapResponse(result);
		if (response != S3E_AND_BILLING_OK || purchases == null || purchases.isEmpty()) {
			nativeOnPurchase(response, result.getDebugMessage(), null, null, null, null, 0, 1, null, null);
			return;
		}
		for (Purchase purchase : purchases) {
			acknowledgeIfNeeded(purchase);
			for (String productId : purchase.getProducts()) {
				nativeOnPurchase(S3E_AND_BILLING_OK, result.getDebugMessage(), productId, purchase.getOrderId(), purchase.getPackageName(), purchase.getPurchaseToken(), purchase.getPurchaseTime(), mapPurchaseState(purchase), purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	}

	/**
	 * Queries owned one-time purchases and reports them in one nativeOnRestore call whose eight
	 * arrays share an index, one entry per known product.
	 */
	private static void restoreReady() {
		BillingClient client;
		synchronized (LOCK) {
			client = billingClient;
		}
		if (client == null || !client.isReady()) {
			nativeOnRestore(S3E_AND_BILLING_BILLING_UNAVAILABLE, "Billing unavailable", new String[0], new String[0], new String[0], new String[0], new long[0], new int[0], new String[0], new String[0]);
			return;
		}
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (BillingResult result, List<Purchase> purchases) -> {
			int response = mapResponse(result);
			List<PurchaseEntry> restored = new ArrayList<>();
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					acknowledgeIfNeeded(purchase);
					for (String productId : purchase.getProducts()) {
						// Ids outside KNOWN_PRODUCTS are dropped; a purchase listing two known
						// products yields two entries that share its token.
						if (KNOWN_PRODUCTS.contains(productId)) {
							restored.add(new PurchaseEntry(productId, purchase));
						}
					}
				}
			}
			nativeOnRestore(response, result.getDebugMessage(), entriesProductIds(restored), entriesOrderIds(restored), entriesPackages(restored), entriesTokens(restored), entriesTimes(restored), entriesStates(restored), entriesJson(restored), entriesSignatures(restored));
		});
	}

	/**
	 * Requests acknowledgement only for purchases that are PURCHASED, not yet acknowledged and
	 * contain no consumable; pending purchases wait until a later update or restore sees them as
	 * purchased. The outcome is only logged and never reaches native code.
	 */
	private static void acknowledgeIfNeeded(Purchase purchase) {
		if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
			return;
		}
		if (isConsumable(purchase)) {
			return;
		}
		BillingClient client;
		synchronized (LOCK) {
			client = billingClient;
		}
		if (client == null || !client.isReady()) {
			return;
		}
		client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), result ->
				Log.i(TAG, "acknowledgePurchase result=" + result.getResponseCode() + " " + result.getDebugMessage()));
	}

	/**
	 * Drops null and empty ids and duplicates while keeping first-seen order; if nothing is left,
	 * it falls back to all twelve known products. For example {"coins_tier1", "", "coins_tier1"}
	 * becomes [coins_tier1], while null becomes the full list.
	 */
	private static List<String> normalizeProducts(String[] productIds) {
		LinkedHashSet<String> out = new LinkedHashSet<>();
		if (productIds != null) {
			for (String id : productIds) {
				if (id != null && !id.isEmpty()) {
					out.add(id);
				}
			}
		}
		if (out.isEmpty()) {
			out.addAll(KNOWN_PRODUCTS);
		}
		return new ArrayList<>(out);
	}

	/**
	 * A null result counts as ERROR; any library code not listed, ERROR included, falls to the
	 * generic code 6.
	 */
	private static int mapResponse(BillingResult result) {
		int response = result != null ? result.getResponseCode() : BillingClient.BillingResponseCode.ERROR;
		switch (response) {
			case BillingClient.BillingResponseCode.OK:
				return S3E_AND_BILLING_OK;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				return S3E_AND_BILLING_USER_CANCELED;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingClient.BillingResponseCode.NETWORK_ERROR:
				return S3E_AND_BILLING_BILLING_UNAVAILABLE;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return S3E_AND_BILLING_ITEM_UNAVAILABLE;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return S3E_AND_BILLING_DEVELOPER_ERROR;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return S3E_AND_BILLING_ITEM_ALREADY_OWNED;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				return S3E_AND_BILLING_ITEM_NOT_OWNED;
			default:
				return S3E_AND_BILLING_ERROR;
		}
	}

	/**
	 * Purchased maps to 0, pending to 4, and anything else, including a null purchase, to 1.
	 */
	private static int mapPurchaseState(Purchase purchase) {
		if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			return 0;
		}
		if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			return 4;
		}
		return 1;
	}

	/**
	 * True if any product in the purchase is consumable, so a mixed purchase is treated as
	 * consumable as a whole.
	 */
	private static boolean isConsumable(Purchase purchase) {
		for (String productId : purchase.getProducts()) {
			if (CONSUMABLES.contains(productId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the formatted price only if every character lies in printable ASCII,
	 * Latin-1 or Cyrillic. Otherwise keeps just digits and separators (or the amount
	 * from micros) followed by the currency code, or an empty string as a last resort.
	 */
	static String fontSafePrice(String formatted, long amountMicros, String currencyCode) {
		// No-break, narrow no-break and thin spaces become plain spaces first, so separators
		// inside numbers pass the range check.
		String sanitized = plainSpaces(formatted == null ? "" : formatted).trim();
		if (!sanitized.isEmpty() && fontCanDraw(sanitized)) {
			return sanitized;
		}

		// Fallback example: for "€1,99" with code EUR, the euro sign fails the check, this loop
		// keeps "1,99", and the result is "1,99 EUR".
		StringBuilder numeric = new StringBuilder();
		boolean hasDigit = false;
		for (int i = 0; i < sanitized.length(); i++) {
			char c = sanitized.charAt(i);
			if (c >= '0' && c <= '9') {
				hasDigit = true;
			}
			if ((c >= '0' && c <= '9') || c == '.' || c == ',' || c == '\'' || c == ' ') {
				numeric.append(c);
			}
		}
		String core = numeric.toString().trim();
		// No digits survived, so the amount is rebuilt from micros with a dot and two decimals:
		// 990000 micros and USD give "0.99 USD". Zero or negative micros leave core empty, so the
		// method returns "".
		if (!hasDigit) {
			core = amountMicros > 0 ? String.format(Locale.US, "%.2f", amountMicros / 1_000_000.0) : "";
		}
		if (currencyCode != null && !currencyCode.isEmpty() && !core.isEmpty()) {
			core = core + " " + currencyCode;
		}
		// Checked again because the appended currency code must also fall in the drawable ranges.
		return fontCanDraw(core) ? core : "";
	}

	/**
	 * True when every char is printable ASCII 0x20 to 0x7E, Latin-1 0xA0 to 0xFF or Cyrillic
	 * 0x0410 to 0x044F; an empty string passes.
	 */
	static boolean fontCanDraw(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			boolean ascii = c >= 0x20 && c <= 0x7e;
			boolean latin = c >= 0xa0 && c <= 0xff;
			boolean cyrillic = c >= 0x0410 && c <= 0x044f;
			if (!(ascii || latin || cyrillic)) {
				return false;
			}
		}
		return true;
	}

	static String plainSpaces(String value) {
		return value.replace('\u00a0', ' ').replace('\u202f', ' ').replace('\u2009', ' ');
	}

	/**
	 * Each entries* helper turns the restore list into one array for nativeOnRestore; all walk the
	 * list in the same order, so index i refers to the same entry in every array.
	 */
	private static String[] entriesProductIds(List<PurchaseEntry> entries) {
		String[] out = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).productId;
		return out;
	}

	private static String[] entriesOrderIds(List<PurchaseEntry> entries) {
		String[] out = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).purchase.getOrderId();
		return out;
	}

	private static String[] entriesPackages(List<PurchaseEntry> entries) {
		String[] out = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).purchase.getPackageName();
		return out;
	}

	private static String[] entriesTokens(List<PurchaseEntry> entries) {
		String[] out = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).purchase.getPurchaseToken();
		return out;
	}

	private static long[] entriesTimes(List<PurchaseEntry> entries) {
		long[] out = new long[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).purchase.getPurchaseTime();
		return out;
	}

	private static int[] entriesStates(List<PurchaseEntry> entries) {
		int[] out = new int[entries.size()];
		// States go through the same mapping as single purchases, so each is 0, 4 or 1.
		for (int i = 0; i < entries.size(); i++) out[i] = mapPurchaseState(entries.get(i).purchase);
		return out;
	}

	private static String[] entriesJson(List<PurchaseEntry> entries) {
		String[] out = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).purchase.getOriginalJson();
		return out;
	}

	private static String[] entriesSignatures(List<PurchaseEntry> entries) {
		String[] out = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) out[i] = entries.get(i).purchase.getSignature();
		return out;
	}

	/**
	 * Native handlers that receive the results of the asynchronous billing work.
	 */
	private static native void nativeOnProducts(int responseCode, String message, String[] productIds, String[] productTypes, String[] formattedPrices, String[] amountMicros, String[] currencyCodes, String[] titles, String[] descriptions);
	private static native void nativeOnPurchase(int responseCode, String message, String productId, String orderId, String packageName, String purchaseToken, long purchaseTime, int purchaseState, String originalJson, String signature);
	private static native void nativeOnRestore(int responseCode, String message, String[] productIds, String[] orderIds, String[] packageNames, String[] purchaseTokens, long[] purchaseTimes, int[] purchaseStates, String[] originalJsons, String[] signatures);
	private static native void nativeOnConsume(int responseCode, String message);

	/**
	 * Pairs one product id with the purchase it came from, since a single purchase can list
	 * several products.
	 */
	private static final class PurchaseEntry {
		final String productId;
		final Purchase purchase;

		PurchaseEntry(String productId, Purchase purchase) {
			this.productId = productId;
			this.purchase = purchase;
		}
	}
}
