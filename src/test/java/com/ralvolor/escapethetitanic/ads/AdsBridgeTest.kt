/*
 * Tests AdsBridge against an ad SDK that can be made to fail loads with setTestLoadFailures. up()
 * launches Main, starts the SDK and waits until both ad types are loaded. The tests then show ads
 * and compare the nativeOnAdEvent lines, reduced to their two values. idleFor advances main-looper
 * time, which also fires the reload retry timers, so the backoff delays are checked to the
 * millisecond.
 */
package com.ralvolor.escapethetitanic.ads

import android.os.Looper
import android.provider.Settings
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.ralvolor.escapethetitanic.EngineLog
import com.ralvolor.escapethetitanic.Main
import com.ralvolor.escapethetitanic.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsBridgeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun ev() = EngineLog.since().filter { it.startsWith("nativeOnAdEvent ") }.map { it.substringAfter(' ') }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The launch carries ump_debug_eea, which a non-debuggable build must ignore.
    private fun up(): Main {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        AppLovinSdk.setTestLoadFailures(false)
        AdsBridge.qaNoInterstitials = false
        val a = launchMain().get().also { it.intent.putExtra("ump_debug_eea", true) }
        AdsBridge.start()
        AdsBridge.loadInterstitial()
        AdsBridge.loadRewarded()
        // Polls up to 50 times, each time advancing 100 ms of looper time, until both ads are
        // ready.
        repeat(50) { if (!(AdsBridge.isInterstitialReady() && AdsBridge.isRewardedReady())) idle(100) }
        assertTrue(AdsBridge.isSdkReady() && AdsBridge.isInterstitialReady() && AdsBridge.isRewardedReady())
        // After start, consent is given and do-not-sell is off.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertFalse(AppLovinPrivacySettings.isDoNotSell(app))
        EngineLog.mark()
        return a
    }

    @Test
    fun showsInterstitialAndRewardedThenReloads() {
        up()
        AdsBridge.qaNoInterstitials = true
        // While qaNoInterstitials is set, show returns false and no event is sent.
        assertFalse(AdsBridge.showInterstitial())
        idle(0)
        assertEquals(listOf<String>(), ev())
        AdsBridge.qaNoInterstitials = false
        assertTrue(AdsBridge.showInterstitial())
        // A second show right after the first returns false.
        assertFalse(AdsBridge.showInterstitial())
        EngineLog.await("nativeOnAdEvent 2")
        // A shown interstitial reports codes 4, 5 and 2, in that order, each with 0.
        assertEquals(listOf("4 0", "5 0", "2 0"), ev())
        EngineLog.mark()
        assertTrue(AdsBridge.showRewarded())
        assertFalse(AdsBridge.showRewarded())
        EngineLog.await("nativeOnAdEvent 7")
        // A rewarded ad reports 9, then 12 with 1, then 10 and 7.
        assertEquals(listOf("9 0", "12 1", "10 0", "7 0"), ev())
    }

    @Test
    fun showAbortedWhileFinishingKeepsCachedAds() {
        // With the activity finishing, shows still return true. They report 6 and 11, and both ads
        // stay cached.
        up().finish()
        assertTrue(AdsBridge.showInterstitial())
        assertTrue(AdsBridge.showRewarded())
        EngineLog.await("nativeOnAdEvent 11")
        assertEquals(listOf("6 0", "11 0"), ev())
        assertTrue(AdsBridge.isInterstitialReady() && AdsBridge.isRewardedReady())
    }

    @Test
    fun failedLoadsRetryWithBackoffCappedAt64s() {
        up()
        AppLovinSdk.setTestLoadFailures(true)
        assertTrue(AdsBridge.showInterstitial())
        assertTrue(AdsBridge.showRewarded())
        EngineLog.await("nativeOnAdEvent 8")
        assertFalse(AdsBridge.isInterstitialReady() || AdsBridge.isRewardedReady())
        // Counts failed-load events with 204, as (interstitial code 3, rewarded code 8).
        fun fails() = ev().count { it == "3 204" } to ev().count { it == "8 204" }
        assertEquals(1 to 1, fails())
        // Retries follow at 2, 4, 8, 16, 32 and then 64 s, capped there. The 56000 step covers 8 +
        // 16 + 32 s, so three failures are added. Each step checks that the count is unchanged 1
        // ms early and rises exactly at the delay.
        for ((wait, n) in listOf(2000L to 2, 4000L to 3, 56000L to 6, 64000L to 7, 64000L to 8)) {
            idle(wait - 1)
            assertEquals(n - 1 to n - 1, fails())
            idle(1)
            assertEquals(n to n, fails())
        }
        AppLovinSdk.setTestLoadFailures(false)
        idle(64000)
        // Once loads succeed, the next retry readies both ads.
        assertTrue(AdsBridge.isInterstitialReady() && AdsBridge.isRewardedReady())
        AppLovinSdk.setTestLoadFailures(true)
        EngineLog.mark()
        AdsBridge.showInterstitial()
        EngineLog.await("nativeOnAdEvent 3")
        AppLovinSdk.setTestLoadFailures(false)
        idle(2000)
        // After the success, the backoff starts again at 2 s: the failed reload is retried within
        // 2000 ms, with no second failure event.
        assertEquals(listOf("4 0", "5 0", "3 204", "2 0"), ev())
    }
}
