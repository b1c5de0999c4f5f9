/*
 * Tests BillingBridge against a billing client that has test hooks (addTestProduct, payNextFlow,
 * resetTestState). setUp registers two store products and launches Main, and each test calls
 * start() before using the bridge. Results are checked as the lines logged for nativeOnProducts,
 * nativeOnPurchase, nativeOnConsume and nativeOnRestore. EngineLog.mark() has to come before each
 * call under test, because await() and since() read only lines logged after the last mark. owned()
 * asks the store through a second client, so acknowledgement and consumption are checked apart
 * from what the bridge reports.
 */
package com.ralvolor.escapethetitanic

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingBridgeTest {
    @Before
    fun setUp() {
        // Runs the teardown first, so a bridge connection or store state left by an earlier test
        // in the same process cannot leak into this one.
        tearDown()
        // Prices are in micros: 990000 is 0.99 USD and 199000000 is 199 RUB. The ruble text uses a
        // sign that fontCanDraw rejects.
        BillingClient.addTestProduct("coins_tier1", "Coins", "100 coins", "\$0.99", 990000, "USD")
        BillingClient.addTestProduct("remove_ads", "No ads", "Forever", "199,00 ₽", 199000000, "RUB")
        // Launching Main bootstraps the engine, so the bridge's calls into it are logged.
        launchMain()
        EngineLog.mark()
    }

    @After
    fun tearDown() {
        BillingBridge.stop()
        BillingClient.resetTestState()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() {
        // The connection completes only when the main looper runs, so isSupported is checked after
        // idle().
        assertTrue(BillingBridge.start(""))
        idle()
        assertTrue(BillingBridge.isSupported())
    }

    /** The nativeOnPurchase line of one purchase, split into its fields. */
    private fun buy(id: String, pay: Boolean = true): List<String> {
        // Without payNextFlow, the flow ends as canceled by the user.
        if (pay) BillingClient.payNextFlow()
        EngineLog.mark()
        assertTrue(BillingBridge.purchase(id, false))
        // Splitting on spaces turns an empty field into an empty string, and a message containing
        // spaces shifts the later indexes. Index 0 is the call name, 1 the response code, 2 the
        // message and 3 the product id.
        return EngineLog.await("nativeOnPurchase").single().split(" ")
    }

    /** Token -> acknowledged, for what the store holds as owned. */
    private fun owned(): Map<String, Boolean> {
        var out: List<Purchase>? = null
        // A separate client with a no-op listener reads the store directly, independent of the
        // bridge's own connection.
        val c = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener { _, _ -> }.build()
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) =
                c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) { _, l -> out = l }
            override fun onBillingServiceDisconnected() {}
        })
        // The setup callback and the query result both arrive on the main looper, so out is set
        // only after idle(). The !! fails the test if no answer came.
        idle()
        c.endConnection()
        return out!!.associate { it.purchaseToken to it.isAcknowledged }
    }

    @Test
    fun queryProductsSendsParallelArraysWithDrawablePricesThenStop() {
        BillingClient.addTestProduct("starter_pack", "Pack", "Start", "50 руб.", 50000000, "RUB")
        BillingClient.addTestProduct("other_app_item", "X", "Y", "1", 1000000, "USD")
        start()
        // The arrays run parallel in the order asked. "$0.99" is kept, but "199,00 ₽" becomes
        // "199,00 RUB". other_app_item, although it is in the store, is absent.
        assertTrue(BillingBridge.queryProducts(arrayOf("coins_tier1", "remove_ads")))
        assertEquals(
            "nativeOnProducts 0  [coins_tier1,remove_ads] [inapp,inapp] [\$0.99,199,00 RUB] [990000,199000000] " +
                "[USD,RUB] [Coins,No ads] [100 coins,Forever]",
            EngineLog.await("nativeOnProducts").single(),
        )
        EngineLog.mark()
        // An empty id array yields the bridge's own product list. That list includes starter_pack
        // but still not other_app_item.
        BillingBridge.queryProducts(arrayOf())
        assertEquals("[coins_tier1,starter_pack,remove_ads]", EngineLog.await("nativeOnProducts").single().split(" ")[3])
        BillingBridge.stop()
        // After stop(), isSupported reports false until start() runs again.
        assertFalse(BillingBridge.isSupported())
    }

    @Test
    fun unpaidFlowCancelsAndBadIdsFail() {
        start()
        // drop(1) removes the call name. The result is code 1 with the message "User canceled",
        // and the store owns nothing afterwards.
        assertEquals("1 User canceled null null null null 0 1 null null", buy("remove_ads", false).drop(1).joinToString(" "))
        assertEquals(emptyMap<String, Boolean>(), owned())
        EngineLog.mark()
        // An empty id fails at once: purchase returns false, yet code 5 is still reported to the
        // engine.
        assertFalse(BillingBridge.purchase("", false))
        assertEquals(listOf("nativeOnPurchase 5 Missing product id null null null null 0 1 null null"), EngineLog.since())
        // An id unknown to the store returns true and then reports code 4 with an empty message,
        // which is the double space.
        assertEquals("4  gold null null null 0 1 null null", buy("gold", false).drop(1).joinToString(" "))
    }

    @Test
    fun paidFlowAcknowledgesNonConsumablesAndConsumeSettlesTokens() {
        // Consuming before start() returns false.
        assertFalse(BillingBridge.consume("t"))
        start()
        val ads = buy("remove_ads")
        assertEquals(listOf("0", "", "remove_ads"), ads.subList(1, 4))
        assertEquals(RuntimeEnvironment.getApplication().packageName, ads[5])
        assertEquals("0", ads[8])
        val coins = buy("coins_tier1")
        assertEquals("coins_tier1", coins[3])
        // remove_ads comes back acknowledged and coins_tier1 does not, until it is consumed.
        assertEquals(mapOf(ads[6] to true, coins[6] to false), owned())
        EngineLog.mark()
        assertTrue(BillingBridge.consume(coins[6]))
        // Success is code 0 with an empty message, hence the trailing space.
        assertEquals("nativeOnConsume 0 ", EngineLog.await("nativeOnConsume").single())
        assertEquals(mapOf(ads[6] to true), owned())
        EngineLog.mark()
        BillingBridge.consume(coins[6])
        // The token is no longer owned, so a second consume reports code 8.
        assertEquals("nativeOnConsume 8 Item not owned", EngineLog.await("nativeOnConsume").single())
    }

    @Test
    fun restoreReportsOwnedKnownProductsOnly() {
        BillingClient.addTestProduct("other_app_item", "X", "Y", "1", 1000000, "USD")
        start()
        val a = buy("remove_ads")
        buy("other_app_item")
        EngineLog.mark()
        assertTrue(BillingBridge.restore())
        // other_app_item is owned too, yet only remove_ads is reported. Each array holds one value
        // per reported purchase.
        assertEquals(
            "nativeOnRestore 0  [remove_ads] [${a[4]}] [${a[5]}] [${a[6]}] [${a[7]}] [0] [${a[9]}] []",
            EngineLog.await("nativeOnRestore").single(),
        )
    }

    @Test
    fun fontSafePriceKeepsDrawableTextElseDigitsAndCurrencyCode() {
        // Surrounding spaces are trimmed, and text the font can draw is kept as it is.
        assertEquals("£1.99", BillingBridge.fontSafePrice(" £1.99 ", 1990000, "GBP"))
        // A no-break space becomes a plain space.
        assertEquals("199 руб.", BillingBridge.fontSafePrice("199\u00a0руб.", 199000000, "RUB"))
        // The narrow no-break space becomes a space, and the undrawable ₽ gives way to the
        // currency code.
        assertEquals("1 234,56 RUB", BillingBridge.fontSafePrice("1\u202f234,56 ₽", 1234560000, "RUB"))
        // With only an undrawable sign, the price is rebuilt from micros: 1990000 / 1000000 =
        // 1.99, then " INR".
        assertEquals("1.99 INR", BillingBridge.fontSafePrice("₹", 1990000, "INR"))
        // Zero micros with no drawable text gives an empty string, as null input does.
        assertEquals("", BillingBridge.fontSafePrice("₹", 0, "INR"))
        assertEquals("", BillingBridge.fontSafePrice(null, 0, null))
        assertTrue(BillingBridge.fontCanDraw("Цена яА ÿ ~"))
        // ж lies in the а–я range that passed above, so Ё is what fails here.
        assertFalse(BillingBridge.fontCanDraw("Ёж"))
    }
}
