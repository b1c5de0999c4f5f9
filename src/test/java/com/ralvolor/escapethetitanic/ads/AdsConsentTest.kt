/*
 * Drives one debug launch of the Main activity, forced into the EEA with consent reset, and checks
 * what the native side is told and what AppLovin's privacy settings record. The ad bridge starts
 * before the activity, and the consent outcome is read from the logged native ad events. A stored
 * purpose-consent string is then changed, so reopening the privacy options must carry the new
 * answer over to AppLovin.
 */
package com.ralvolor.escapethetitanic.ads

import android.content.pm.ApplicationInfo
import android.os.Looper
import android.provider.Settings
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import com.ralvolor.escapethetitanic.EngineLog
import com.ralvolor.escapethetitanic.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsConsentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun debugEeaLaunchAsksConsentAndPrivacyOptionsReapplyIt() {
        // Before start, every query answers false: no SDK, no interstitial and no rewarded ad.
        assertFalse(AdsBridge.isSdkReady() || AdsBridge.isInterstitialReady() || AdsBridge.showRewarded())
        EngineLog.mark()
        AdsBridge.start()
        shadowOf(Looper.getMainLooper()).idle()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // A device always has an ANDROID_ID (the host has none); the debug device id is its MD5.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("ump_debug_eea", true).putExtra("ump_reset", true)
        Robolectric.buildActivity(Main::class.java, intent).setup()
        // This is checked before the looper runs, so AppLovin has no consent recorded yet.
        assertFalse(AppLovinPrivacySettings.isUserConsentSet(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Waits for event 7. The events logged since the mark must then be exactly 1, 2 and 7, in
        // that order, each with argument 0.
        EngineLog.await("nativeOnAdEvent 7")
        assertEquals(
            listOf("1 0", "2 0", "7 0"),
            EngineLog.since().filter { it.startsWith("nativeOnAdEvent ") }.map { it.substringAfter(' ') },
        )
        assertEquals(ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(app).consentStatus)
        assertTrue(AdsBridge.isPrivacyOptionsRequired())
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(app))
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        // IAB TCF keeps its IABTCF_ values in the default preferences. Granting purposes 1 to 4
        // here must turn AppLovin's answer to true once the options are shown again.
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit()
            .putString("IABTCF_PurposeConsents", "1111").commit()
        AdsBridge.showPrivacyOptions()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
    }
}
