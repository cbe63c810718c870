/*
 * Public facade that forwards to CXSdk.instance and to shared state holders. initialize and the
 * callback form of arbiter launch in a lazily built scope from ThreadUtils.createMainScope, and
 * call their listeners from there. The privacy, key-value and log-level setters write straight
 * into ManualPrivacyState, SdkKeyValueState or LogcatHandler, with no check on init state.
 * reportRevenueData and arbiter read sdkContext, which may be null, and fall back to false or a
 * local choice.
 */
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXAdView
import io.cloudx.sdk.internal.CXInterstitialAd
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.ArbiterResponse
import io.cloudx.sdk.internal.arbiter.ArbiterResult
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch

/**
 * The SDK's entry point: initialization, privacy and targeting settings, ad creation, the arbiter
 * and publisher-reported revenue.
 */
object CloudX {

    private val logger = CXLogger.forComponent("CloudX")
    /**
     * Built on first use by initialize or either arbiter entry point; every launch shares this one
     * scope, and nothing in this object cancels it.
     */
    private val scope by lazy { ThreadUtils.createMainScope("CloudX") }

    @JvmStatic
    fun getVersion(): String = SDK_VERSION

    @JvmStatic
    fun isInitialized(): Boolean = CXSdk.instance.initState.value is InitializationState.Initialized

    /** Fetches the config for the app key and brings up the SDK; the listener hears the outcome on the main thread. */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        logger.i("initialize(appKey=${configuration.appKey}, pluginVersion=${configuration.pluginVersion})")
        // Returns before initialization finishes, and the outcome arrives later. A null listener
        // hears nothing, but a failure is still logged.
        scope.launch {
            when (val result = CXSdk.instance.initialize(context, configuration.appKey)) {
                is CXResult.Success -> listener?.onInitialized()
                is CXResult.Failure -> {
                    logger.e("Initialization failed: ${result.error.formattedMessage}")
                    listener?.onInitializationFailed(result.error)
                }
            }
        }
    }

    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        // Sets the shared minimum for LogcatHandler; NONE has priority Int.MAX_VALUE, above every
        // other level.
        LogcatHandler.minLevel = level
    }

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        // The nullable value is stored as is, so unset, true and false stay three distinct states.
        ManualPrivacyState.hasUserConsent = hasUserConsent
    }

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = doNotSell
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        SdkKeyValueState.hashedUserId = hashedUserId
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        // Setting the same key again replaces the earlier value.
        SdkKeyValueState.userKeyValues[key] = value
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        SdkKeyValueState.appKeyValues[key] = value
    }

    @JvmStatic
    fun clearAllKeyValues() {
        SdkKeyValueState.clear()
    }

    /**
     * Offers publisher-reported revenue to the realized-price feed and hands it to the ILRD tracker;
     * false when the tracker is off or refuses the data.
     */
    @JvmStatic
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // With a null SDK context both steps are skipped and the result is false. The price feed
        // gets the data even when the tracker then refuses it.
        val sdkContext = CXSdk.instance.sdkContext
        sdkContext?.realizedPriceFeed?.accept(data)
        return sdkContext?.ilrdTracker?.reportRevenueData(data) ?: false
    }

    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd = CXInterstitialAd(adUnitId)

    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd = CXRewardedAd(adUnitId)

    @JvmStatic
    fun createAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd = CXAppOpenAd(adUnitId)

    /**
     * Banner and MREC share CXAdView and differ only in the AdType passed.
     */
    @JvmStatic
    fun createBanner(activity: Activity, adUnitId: String): CloudXAdView = CXAdView(activity, adUnitId, AdType.AdView.Banner)

    @JvmStatic
    fun createMREC(activity: Activity, adUnitId: String): CloudXAdView = CXAdView(activity, adUnitId, AdType.AdView.MREC)

    @JvmStatic
    fun createNativeAdLoader(context: Context, adUnitId: String): CloudXNativeAdLoader = CXNativeAdLoader(adUnitId)

    @JvmStatic
    fun addAdRevenueListener(listener: CloudXAdRevenueListener) = AdRevenueDispatcher.register(listener)

    /** Runs the arbiter and reports the winner on the main thread. */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        // onCompleted runs in the shared scope once the suspend arbiter returns.
        scope.launch { listener.onCompleted(arbiter(configuration)) }
    }

    /**
     * The configured arbiter service picks the winner; without one (or when it fails) the highest
     * plaintext bid wins, and no bids give a NONE result.
     */
    suspend fun arbiter(configuration: CloudXArbiterConfiguration): CloudXArbiterResult {
        val sdkContext = CXSdk.instance.sdkContext
        // A successful service result returns at once. A failure is logged and falls through to
        // the local choice, as do a null service and a null context.
        sdkContext?.arbiterService?.let { service ->
            when (val result = service.run(configuration)) {
                is CXResult.Success -> return result.value
                is CXResult.Failure -> logger.w("Arbiter failed, falling back to local choice: ${result.error.formattedMessage}")
            }
        }
        // The realized price store is null without an SDK context and is passed on as null.
        val winner = highestPlaintextBid(configuration.bids, sdkContext?.realizedPriceStore)
        val none = CloudXArbiterPlatform.NONE
        // With no winner every field falls back: platform NONE, the name "NONE", a null id and
        // empty extras.
        return ArbiterResult(ArbiterResponse(winner?.platform ?: none, winner?.platformName ?: none.name, winner?.id, winner?.extras ?: emptyMap()))
    }
}
