package com.ralvolor.escapethetitanic.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * AppLovin MAX bridge with Google UMP consent for the native game runtime.
 *
 * Threading contract:
 * - Public `@JvmStatic` entry points may be called from any thread; every SDK call is
 *   posted to [main].
 * - Ad events are reported to native code through [nativeOnAdEvent].
 * - [isSdkReady] / [isInterstitialReady] / [isRewardedReady] / [isPrivacyOptionsRequired] are
 *   plain volatile reads; [showInterstitial] / [showRewarded] queue the show on [main] and
 *   answer immediately whether it was queued.
 */
object AdsBridge {

    // Native event ids passed to nativeOnAdEvent.
    const val EV_SDK_READY = 1
    const val EV_INTER_LOADED = 2
    const val EV_INTER_LOAD_FAILED = 3
    const val EV_INTER_DISPLAYED = 4
    const val EV_INTER_HIDDEN = 5
    const val EV_INTER_DISPLAY_FAILED = 6
    const val EV_REW_LOADED = 7
    const val EV_REW_LOAD_FAILED = 8
    const val EV_REW_DISPLAYED = 9
    const val EV_REW_HIDDEN = 10
    const val EV_REW_DISPLAY_FAILED = 11
    const val EV_REW_GRANTED = 12

    // AppLovin MAX SDK key and ad units.
    private const val SDK_KEY = "YOUR_APPLOVIN_SDK_KEY"
    private const val INTERSTITIAL_UNIT = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private const val REWARDED_UNIT = "YOUR_REWARDED_AD_UNIT_ID"

    private const val TAG = "EtAds"

    // All MAX and UMP calls run on the main thread through this handler.
    internal val main = Handler(Looper.getMainLooper())

    // Activity used as the MAX ad context and for the UMP forms.
    private var activityRef: WeakReference<Activity>? = null

    fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Release the Activity reference if it is still the given activity.
     */
    fun clearActivity(activity: Activity) {
        // The identity check stops an older activity's teardown from clearing a newer one that
        // registered first.
        if (activityRef?.get() === activity) activityRef = null
    }

    private fun activity(): Activity? = activityRef?.get()

    // Event sink: forwards an event id (+ optional int payload, e.g. an error code) to native
    // code. A missing native method is logged instead of crashing the listener thread.
    internal fun post(event: Int, arg: Int = 0) {
        try {
            nativeOnAdEvent(event, arg)
        } catch (t: UnsatisfiedLinkError) {
            // Only a missing native method is caught. Any other throwable from native code
            // propagates to the caller.
            Log.w(TAG, "[AdPolicy] native event sink missing: $event", t)
        }
    }

    @JvmStatic
    external fun nativeOnAdEvent(event: Int, arg: Int)

    // ── Entry points ──

    // Guards start() so the consent flow is kicked off only once.
    private val started = AtomicBoolean(false)

    // The consent → SDK-init step can be reached from several consent callbacks;
    // compareAndSet makes sure it runs only once.
    private val sdkInitStarted = AtomicBoolean(false)

    @JvmStatic
    fun start() {
        // compareAndSet makes concurrent callers on different threads post startConsent only once.
        if (!started.compareAndSet(false, true)) return
        main.post { startConsent() }
    }

    @JvmStatic
    fun isSdkReady(): Boolean = sdkReady

    @JvmStatic
    fun isInterstitialReady(): Boolean = interstitialReady

    @JvmStatic
    fun isRewardedReady(): Boolean = rewardedReady

    // QA switch: when set, showInterstitial refuses to show anything.
    @Volatile
    var qaNoInterstitials: Boolean = false

    @JvmStatic
    fun isPrivacyOptionsRequired(): Boolean = privacyOptionsRequired

    // UMP privacy-options form. After it closes, re-apply the user's current choice and
    // initialize the SDK if ads may now be requested.
    @JvmStatic
    fun showPrivacyOptions() {
        main.post {
            val act = activity() ?: return@post
            // Closing the form re-applies consent so a withdrawn or newly given choice reaches
            // AppLovin. If the SDK is already initialized, initSdkIfAllowed returns early and only
            // the consent flag changes.
            UserMessagingPlatform.showPrivacyOptionsForm(act) { formError ->
                if (formError != null) {
                    Log.w(TAG, "[Consent] privacy options error ${formError.errorCode}: ${formError.message}")
                }
                val info = UserMessagingPlatform.getConsentInformation(act)
                val hasConsent = hasUserConsent(act.applicationContext, info)
                AppLovinPrivacySettings.setHasUserConsent(hasConsent, act.applicationContext)
                Log.i(TAG, "[Consent] privacy options closed status=${info.consentStatus} " +
                    "canRequestAds=${info.canRequestAds()} hasUserConsent=$hasConsent")
                initSdkIfAllowed(act, info)
            }
        }
    }

    // Loads an interstitial on the main thread unless one is already ready.
    @JvmStatic
    fun loadInterstitial() {
        main.post {
            // Before SDK init the slot is null, and the request is dropped rather than deferred.
            // createAds prefetches both ads once init completes.
            val ad = interstitial ?: return@post
            if (!ad.isReady) ad.loadAd()
        }
    }

    // Loads a rewarded ad on the main thread unless one is already ready.
    @JvmStatic
    fun loadRewarded() {
        main.post {
            val ad = rewarded ?: return@post
            if (!ad.isReady) ad.loadAd()
        }
    }

    // Returns whether a show was queued; the show itself happens on main.
    @JvmStatic
    fun showInterstitial(): Boolean {
        // The QA switch is checked before readiness, so a cached ad stays cached while it is on.
        if (qaNoInterstitials) return false
        if (!sdkReady || !interstitialReady) return false
        // Consume the cached ad so a second call cannot try to show the same one.
        interstitialReady = false
        main.post {
            val ad = interstitial
            val act = activity()
            // State can change between queuing and running: the ad may have expired or the
            // activity may be finishing. A failed check reports a display failure so native code
            // does not wait for a displayed or hidden event. An ad that is still cached is ready
            // again; otherwise the flag stays false until the next onAdLoaded.
            if (ad != null && ad.isReady && act != null && !act.isFinishing) {
                Log.i(TAG, "[AdPolicy] interstitial showAd")
                ad.showAd(act)
            } else {
                Log.i(TAG, "[AdPolicy] interstitial show aborted (not ready or no activity)")
                interstitialReady = ad?.isReady == true
                post(EV_INTER_DISPLAY_FAILED)
            }
        }
        return true
    }

    @JvmStatic
    fun showRewarded(): Boolean {
        // A false return means nothing was queued and no display event will follow.
        if (!sdkReady || !rewardedReady) return false
        // Consume the cached ad so a second call cannot try to show the same one.
        rewardedReady = false
        // Re-check readiness and the activity on main before showing.
        main.post {
            val ad = rewarded
            val act = activity()
            // As with the interstitial, an aborted show still reports EV_REW_DISPLAY_FAILED and
            // leaves a still cached ad ready. No reward event follows.
            if (ad != null && ad.isReady && act != null && !act.isFinishing) {
                Log.i(TAG, "[AdPolicy] rewarded showAd (user-initiated)")
                ad.showAd(act)
            } else {
                Log.i(TAG, "[AdPolicy] rewarded show aborted (not ready or no activity)")
                rewardedReady = ad?.isReady == true
                post(EV_REW_DISPLAY_FAILED)
            }
        }
        return true
    }

    // ── Main-thread: Google UMP consent → AppLovin SDK init → ad prefetch ──

    @Volatile
    private var sdkReady = false

    @Volatile
    private var privacyOptionsRequired = false

    // MAX ad slots, created after AppLovinSdk.initialize() completes.
    private var interstitial: MaxInterstitialAd? = null
    private var rewarded: MaxRewardedAd? = null

    @Volatile
    private var interstitialReady = false

    @Volatile
    private var rewardedReady = false

    /**
     * These counters are touched only from the ad listeners and the posted loads.
     */
    private var rewardedRetry = 0
    private var interstitialRetry = 0

    private fun startConsent() {
        val act = activity() ?: run {
            // Activity not attached yet: allow start() again and retry shortly.
            started.set(false)
            main.postDelayed({ start() }, 500L)
            return
        }
        val consentInfo = UserMessagingPlatform.getConsentInformation(act)
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .also { b -> qaEeaDebugSettings(act, consentInfo)?.let { b.setConsentDebugSettings(it) } }
            .build()
        // Several paths can reach initSdkIfAllowed: the success callback, the error callback, and
        // the synchronous canRequestAds check that follows this call. sdkInitStarted keeps
        // initialization to one run whichever path arrives first.
        consentInfo.requestConsentInfoUpdate(act, params, {
            // Success: record whether a privacy-options entry is required, then show the
            // consent form if needed.
            privacyOptionsRequired =
                consentInfo.privacyOptionsRequirementStatus ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(act) { formError ->
                if (formError != null) {
                    Log.w(TAG, "[Consent] form error ${formError.errorCode}: ${formError.message}")
                }
                Log.i(TAG, "[Consent] status=${consentInfo.consentStatus} canRequestAds=${consentInfo.canRequestAds()}")
                initSdkIfAllowed(act, consentInfo)
            }
        }, { formError ->
            Log.w(TAG, "[Consent] info update error ${formError.errorCode}: ${formError.message}")
            // Consent from a previous session may still allow ads.
            initSdkIfAllowed(act, consentInfo)
        })
        // Consent from a previous session already allows ads: initialize without waiting.
        if (consentInfo.canRequestAds()) initSdkIfAllowed(act, consentInfo)
    }

    // On a debuggable build launched with the ump_debug_eea extra, force UMP's EEA debug
    // geography for this device (optionally resetting consent with ump_reset). The test
    // device id is the uppercase hex MD5 of ANDROID_ID.
    private fun qaEeaDebugSettings(
        act: Activity,
        info: ConsentInformation,
    ): ConsentDebugSettings? {
        // Non-debuggable builds never get debug settings, whatever the launch intent carries.
        if ((act.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null
        val intent = act.intent
        if (!intent.getBooleanExtra("ump_debug_eea", false)) return null
        // The reset runs before the info update is requested, so the update starts from cleared
        // consent.
        if (intent.getBooleanExtra("ump_reset", false)) info.reset()
        val androidId = Settings.Secure.getString(act.contentResolver, Settings.Secure.ANDROID_ID)
            ?: return null
        // Kotlin's toByteArray encodes as UTF-8. Each digest byte becomes two uppercase hex digits
        // (for example 0x0a becomes "0A"), giving 32 characters.
        val md5 = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
        val hashed = md5.joinToString("") { "%02X".format(it) }
        Log.i(TAG, "[Consent] QA: debug geography EEA")
        return ConsentDebugSettings.Builder(act)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId(hashed)
            .build()
    }

    // Consent is granted when UMP says none is required, or when it was obtained and the
    // IAB TCF purpose-1 consent flag stored by UMP is set.
    private fun hasUserConsent(
        ctx: Context,
        info: ConsentInformation,
    ): Boolean {
        if (info.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) return true
        // Any status other than NOT_REQUIRED and OBTAINED, including UNKNOWN, counts as no
        // consent.
        if (info.consentStatus != ConsentInformation.ConsentStatus.OBTAINED) return false
        val prefs = ctx.getSharedPreferences("${ctx.packageName}_preferences", Context.MODE_PRIVATE)
        // A missing key defaults to the empty string, which does not start with "1", so consent is
        // false.
        return prefs.getString("IABTCF_PurposeConsents", "")?.startsWith("1") == true
    }

    // Initializes AppLovin MAX once, only if UMP allows ad requests; otherwise the session
    // stays ad-free.
    private fun initSdkIfAllowed(
        act: Activity,
        info: ConsentInformation,
    ) {
        if (!info.canRequestAds()) {
            Log.i(TAG, "[Consent] canRequestAds=false -> ad-free this session")
            return
        }
        // This check comes after the canRequestAds test, so a refused call does not block a later
        // allowed one, such as the one after the privacy-options form. Only the first allowed
        // caller initializes.
        if (!sdkInitStarted.compareAndSet(false, true)) return
        val appCtx = act.applicationContext
        // Pass the consent state to AppLovin before initializing the SDK.
        val grant = hasUserConsent(appCtx, info)
        AppLovinPrivacySettings.setHasUserConsent(grant, appCtx)
        AppLovinPrivacySettings.setDoNotSell(false, appCtx)
        val initConfig = AppLovinSdkInitializationConfiguration
            .builder(SDK_KEY)
            .setMediationProvider("max")
            .build()
        Log.i(TAG, "[Consent] initializing AppLovin MAX hasUserConsent=$grant")
        AppLovinSdk.getInstance(appCtx).initialize(initConfig) { config ->
            Log.i(TAG, "[Consent] MAX initialized country=${config.countryCode}")
            createAds(act)
            // The ad slots are created before sdkReady is set. A load or show issued after
            // EV_SDK_READY therefore always finds non-null slots.
            sdkReady = true
            post(EV_SDK_READY)
        }
    }

    // Build the MAX interstitial + rewarded ads and prefetch both. Load failures retry with
    // an exponential backoff capped at 64 s; a successful load resets the counter.
    private fun createAds(act: Activity) {
        interstitial = MaxInterstitialAd(INTERSTITIAL_UNIT, act).apply {
            setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    // Resetting the counter means the next failure starts the backoff again at 2
                    // s.
                    interstitialRetry = 0
                    interstitialReady = true
                    Log.i(TAG, "[AdPolicy] interstitial loaded (cached; shows only at an eligible boundary)")
                    post(EV_INTER_LOADED)
                }
                override fun onAdDisplayed(ad: MaxAd) {
                    Log.i(TAG, "[AdPolicy] displayed unit=${ad.adUnitId}")
                    post(EV_INTER_DISPLAYED)
                }
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Log.i(TAG, "[AdPolicy] display failed code=${error.code}")
                    post(EV_INTER_DISPLAY_FAILED, error.code)
                    // A failed display consumed the cached ad, so a fresh one is requested right
                    // away.
                    loadAd()
                }
                override fun onAdHidden(ad: MaxAd) {
                    Log.i(TAG, "[AdPolicy] hidden unit=${ad.adUnitId}")
                    post(EV_INTER_HIDDEN)
                    // Reload after the ad closes so the next eligible boundary has a cached
                    // interstitial.
                    loadAd()
                }
                override fun onAdClicked(ad: MaxAd) {
                    Log.i(TAG, "[AdPolicy] clicked unit=${ad.adUnitId}")
                }
                override fun onAdLoadFailed(unit: String, error: MaxError) {
                    interstitialReady = false
                    Log.i(TAG, "[AdPolicy] interstitial load failed code=${error.code}")
                    post(EV_INTER_LOAD_FAILED, error.code)
                    // Backoff is 1000 ms shifted by the retry count, capped at a shift of 6. The
                    // first failure waits 2 s, then 4, 8, 16, 32 s, and every later failure waits
                    // 64 s (1000 shl 6 = 64000 ms).
                    val delay = 1000L shl minOf(6, ++interstitialRetry)
                    main.postDelayed({ loadAd() }, delay)
                }
            })
            loadAd()
        }
        rewarded = MaxRewardedAd.getInstance(REWARDED_UNIT, act).apply {
            setListener(object : MaxRewardedAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    rewardedRetry = 0
                    rewardedReady = true
                    Log.i(TAG, "[AdPolicy] rewarded loaded")
                    post(EV_REW_LOADED)
                }
                override fun onAdDisplayed(ad: MaxAd) {
                    Log.i(TAG, "[AdPolicy] displayed unit=${ad.adUnitId}")
                    post(EV_REW_DISPLAYED)
                }
                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    Log.i(TAG, "[AdPolicy] reward callback networkAmount=${reward.amount} grantAmount=1")
                    // The native side always receives a grant of 1, whatever amount the network
                    // reports.
                    post(EV_REW_GRANTED, 1)
                }
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Log.i(TAG, "[AdPolicy] display failed code=${error.code}")
                    post(EV_REW_DISPLAY_FAILED, error.code)
                    loadAd()
                }
                override fun onAdHidden(ad: MaxAd) {
                    Log.i(TAG, "[AdPolicy] hidden unit=${ad.adUnitId}")
                    post(EV_REW_HIDDEN)
                    loadAd()
                }
                override fun onAdClicked(ad: MaxAd) {
                    Log.i(TAG, "[AdPolicy] clicked unit=${ad.adUnitId}")
                }
                override fun onAdLoadFailed(unit: String, error: MaxError) {
                    rewardedReady = false
                    Log.i(TAG, "[AdPolicy] rewarded load failed code=${error.code}")
                    post(EV_REW_LOAD_FAILED, error.code)
                    // Same backoff as the interstitial: 2 s after the first failure, doubling up
                    // to a 64 s ceiling from the sixth failure on.
                    val delay = 1000L shl minOf(6, ++rewardedRetry)
                    main.postDelayed({ loadAd() }, delay)
                }
            })
            loadAd()
        }
    }
}
