/*
 * Gives native callers static entry points into the CloudX SDK. Each call is logged, then either
 * answered at once on the caller's thread (version, initialized, revenue reporting, the three
 * ready checks) or queued for the main thread. Fullscreen ads of three kinds are kept per ad unit
 * id in synchronized maps that the queued coroutines write and the ready checks read. Extra
 * parameters set for an id with no ad yet wait in one pending map per kind. Banner and MREC calls
 * carry no such state here and go to two separate view managers.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import io.cloudx.sdk.jni_bridge.internal.RevenueDataJsonParser
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Singleton façade whose static methods are called through JNI.
 *
 * Most methods launch their work on `Dispatchers.Main`.
 *
 * Load calls reuse the tracked ad for an ad unit, or create and track a new one
 * (applying any pending extra parameters) when none exists yet.
 */
@Keep
object JniBridge {
    /**
     * The Lazy is read through value, so the main-dispatcher scope is built on the first bridged
     * call. Dispatchers.Main always posts, so a launching method returns before its work runs,
     * even when called on the main thread. Calls made from one thread reach the main thread in the
     * order they were made.
     */
    private val scope = lazy { CoroutineScope(Dispatchers.Main) }
    private val logger = CXLogger.forComponent("JniBridge")

    /**
     * One live interstitial per ad unit id, present from its first load until destroyInterstitial
     * or destroyAllInterstitials. The map is synchronized because isInterstitialReady reads it on
     * the caller's thread while launched coroutines write it on the main thread.
     */
    @VisibleForTesting
    internal val interstitials = Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())

    /**
     * App open ads, with the same lifecycle and locking as interstitials.
     */
    @VisibleForTesting
    internal val appOpens = Collections.synchronizedMap(mutableMapOf<String, CloudXAppOpenAd>())

    /**
     * Rewarded ads, with the same lifecycle and locking as interstitials.
     */
    @VisibleForTesting
    internal val rewardedAds = Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    /**
     * Parameters for interstitial ad units that have no ad yet, as key to value. Each inner map is
     * taken out whole and applied when the ad is created. Inner maps are plain mutable maps and
     * are only touched inside coroutines running on the main thread.
     */
    @VisibleForTesting
    internal val pendingInterstitialExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    /**
     * Waiting app open parameters, with the same rules as the interstitial pending map.
     */
    @VisibleForTesting
    internal val pendingAppOpenExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    /**
     * Waiting rewarded parameters, with the same rules as the interstitial pending map.
     */
    @VisibleForTesting
    internal val pendingRewardedExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    /**
     * Every banner call goes to this instance, built on first use. MRECs use a second instance
     * with the other flag value, so the two kinds are tracked apart.
     */
    private val bannerManager: JniAdViewManager by lazy { JniAdViewManager(false) }

    /**
     * Built on first use by the first MREC call.
     */
    private val mrecManager: JniAdViewManager by lazy { JniAdViewManager(true) }

    // ----- Metadata & consent -----

    @JvmStatic
    fun getVersion(): String = CloudX.getVersion()

    /**
     * Answered on the caller's thread without queuing, so it reflects only initialize work that
     * has already run on the main thread.
     */
    @JvmStatic
    fun isInitialized(): Boolean = CloudX.isInitialized()

    /**
     * The configuration is built inside the queued coroutine. A null pluginVersion skips
     * setPluginVersion entirely, and the listener goes straight to CloudX without wrapping.
     */
    @JvmStatic
    fun initialize(context: Context, appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) {
        scope.value.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")
            val builder = CloudXInitializationConfiguration.builder(appKey)
            pluginVersion?.let { builder.setPluginVersion(it) }
            CloudX.initialize(context, builder.build(), listener)
        }
    }

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.value.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")
            // Matches against CloudXLogLevel entry names ignoring case. An unknown name logs an
            // error and returns before CloudX.setMinLogLevel, so the level set earlier stays in
            // force.
            val logLevel = CloudXLogLevel.entries.firstOrNull { it.name.equals(logLevelName, ignoreCase = true) }
            if (logLevel == null) {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
                return@launch
            }
            CloudX.setMinLogLevel(logLevel)
        }
    }

    // Consent: -1 = unknown (null), 0 = false, 1 = true
    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        scope.value.launch {
            // Any state other than 1, 0 or -1 still reaches CloudX, as null just like -1, rather
            // than being skipped. For example, 5 logs an error and sends null.
            val value = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$value)")
            CloudX.setHasUserConsent(value)
        }
    }

    @JvmStatic
    fun setDoNotSellState(state: Int) {
        scope.value.launch {
            // Uses the same mapping and the same fallback for bad states as the consent setter.
            val value = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$value)")
            CloudX.setDoNotSell(value)
        }
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        scope.value.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.value.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.value.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    /**
     * Called only from loadAppOpen's coroutine. Pending parameters are removed before they are
     * applied, so each reaches this ad once and no pending entry outlives creation. Example:
     * pending {"u1": {"k": 5}} gives an ad with k set to 5 and no u1 entry left. The ad is stored
     * only after that, and the caller calls load only after storing.
     */
    private fun createAndStoreAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        logger.i("createAndStoreAppOpen(adUnitId=$adUnitId)")
        val ad = CloudX.createAppOpen(context, adUnitId)
        pendingAppOpenExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            ad.setExtraParameter(key, value)
        }
        appOpens[adUnitId] = ad
        return ad
    }

    /**
     * Same remove-pending, apply, then store order as createAndStoreAppOpen; only loadInterstitial
     * calls it.
     */
    private fun createAndStoreInterstitial(
        context: Context,
        adUnitId: String
    ): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")
        val ad = CloudX.createInterstitial(context, adUnitId)
        pendingInterstitialExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            ad.setExtraParameter(key, value)
        }
        interstitials[adUnitId] = ad
        return ad
    }

    /**
     * Same remove-pending, apply, then store order as createAndStoreAppOpen; only loadRewarded
     * calls it.
     */
    private fun createAndStoreRewarded(
        context: Context,
        adUnitId: String
    ): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")
        val ad = CloudX.createRewarded(context, adUnitId)
        pendingRewardedExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            ad.setExtraParameter(key, value)
        }
        rewardedAds[adUnitId] = ad
        return ad
    }

    @JvmStatic
    fun clearAllKeyValues() {
        // Queued like the key-value setters, so setters called earlier from the same thread run
        // before the clear.
        scope.value.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    /** Returns false when revenueDataJson can't be parsed or the SDK call fails. */
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // Runs on the caller's thread rather than being queued, so the return value is CloudX's
        // own answer for this data.
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        val data = RevenueDataJsonParser.parse(revenueDataJson) ?: return false
        return try {
            val reported = CloudX.reportRevenueData(data)
            logger.i("reportRevenueData: native SDK returned $reported")
            reported
        } catch (e: Exception) {
            logger.e("reportRevenueData: SDK call failed: ${e.message}")
            false
        }
    }

    // ----- Banner -----

    @JvmStatic
    fun createHorizontalBanner(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // The position string passes through unparsed, and the activity and both listeners go to
        // the banner manager as given.
        scope.value.launch {
            logger.i("createHorizontalBanner(adUnitId=$adUnitId, position=$position)")
            bannerManager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun createVerticalBanner(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // verticalPosition also stays a raw string and goes to the same banner manager as
        // horizontal banners.
        scope.value.launch {
            logger.i("createVerticalBanner(adUnitId=$adUnitId, verticalPosition=$verticalPosition)")
            bannerManager.createVerticalAdView(activity, adUnitId, verticalPosition, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        // Show, hide, load and refresh name the view only by ad unit id. Being queued in call
        // order, they reach the manager after a create call made earlier from the same thread.
        scope.value.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.value.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.value.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.value.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.value.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        // A null placement is forwarded as null.
        scope.value.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        // A null customData is forwarded as null.
        scope.value.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    private inline fun applyExtraParameterJson(
        tag: String,
        key: String,
        json: String?,
        onValue: (Any?) -> Unit,
    ) {
        if (json == null) {
            onValue(null)
            return
        }
        when (val result = ExtraParameterJson.decode(json)) {
            is ExtraParameterJson.Result.Value -> onValue(result.value)
            ExtraParameterJson.Result.Invalid -> logger.w("$tag: ignoring malformed JSON for key=$key")
        }
    }

    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) {
        // Banners have no pending map in this bridge. A null json sends null for the key, a
        // decoded value goes straight to the manager, and malformed JSON is only logged, leaving
        // the manager untouched.
        scope.value.launch {
            logger.i("setBannerExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                bannerManager.setExtraParameter(adUnitId, key, null)
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> bannerManager.setExtraParameter(adUnitId, key, result.value)
                ExtraParameterJson.Result.Invalid ->
                    logger.w("setBannerExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        // Queued like the other banner calls, so it runs after any create or load called earlier
        // from the same thread.
        scope.value.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            bannerManager.destroy(adUnitId)
        }
    }

    // ----- MREC -----

    @JvmStatic
    fun createMrec(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // This bridge has no vertical MREC call; the grid position goes unparsed to the MREC
        // manager.
        scope.value.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            mrecManager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.value.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        } }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.value.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        } }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.value.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.value.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.value.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.value.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.value.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) {
        // Same handling as the banner version: no pending map, null is forwarded, and malformed
        // JSON is only logged.
        scope.value.launch {
            logger.i("setMrecExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                mrecManager.setExtraParameter(adUnitId, key, null)
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> mrecManager.setExtraParameter(adUnitId, key, result.value)
                ExtraParameterJson.Result.Invalid -> logger.w("setMrecExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.value.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            // Reaches only the MREC manager, so a banner with the same ad unit id is left alone.
            mrecManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun loadInterstitial(context: Context, adUnitId: String, listener: CloudXInterstitialListener, revenueListener: CloudXAdRevenueListener) {
        scope.value.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // Once an ad is tracked, the context passed here is used only on the first load for
            // this id; later loads reuse the ad created with the first context.
            val ad = interstitials[adUnitId] ?: createAndStoreInterstitial(context, adUnitId)
            // Listeners are replaced on every load, so callbacks go to the most recent pair. Both
            // are attached before load starts.
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.value.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // The lookup happens when the coroutine runs, so a loadInterstitial queued earlier
            // from the same thread has already tracked the ad. With no tracked ad, only a warning
            // is logged and no listener is told.
            val ad = interstitials[adUnitId]
            if (ad == null) {
                logger.w("showInterstitial failed: no tracked interstitial exists for adUnitId=$adUnitId. " +
                        "Ensure loadInterstitial completes successfully before calling showInterstitial.")
                return@launch
            }
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) {
        // Sends the parameter to the live ad when one is tracked; otherwise it waits in pending
        // until createAndStoreInterstitial applies it.
        scope.value.launch {
            logger.i("setInterstitialExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // A null json clears the key. A live ad receives null; otherwise the key is dropped
            // from pending, and an inner map left empty is removed. Example: pending {"u1": {"a":
            // 1}} with key a leaves no u1 entry.
            if (json == null) {
                val ad = interstitials[adUnitId]
                if (ad != null) {
                    ad.setExtraParameter(key, null)
                } else {
                    pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                    if (pendingInterstitialExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingInterstitialExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = result.value
                    val ad = interstitials[adUnitId]
                    if (ad != null) {
                        ad.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingInterstitialExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        // A decoded null is cleared like a null json rather than stored, so
                        // pending maps never hold null values.
                        pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                        if (pendingInterstitialExtraParameters[adUnitId].isNullOrEmpty()) {
                            pendingInterstitialExtraParameters.remove(adUnitId)
                        }
                    }
                }
                // Malformed JSON leaves both the live ad and the pending map unchanged.
                ExtraParameterJson.Result.Invalid -> logger.w("setInterstitialExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.value.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // Pending parameters go even when no ad is tracked, so values set before a destroy
            // never carry over to a later load.
            pendingInterstitialExtraParameters.remove(adUnitId)
            // The ad is untracked before destroy runs, so the next load for this id always creates
            // a new ad.
            val ad = interstitials.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyInterstitial called but no tracked interstitial exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Reads the map on the caller's thread. A loadInterstitial still waiting in the queue has
        // not stored the ad, so this returns false with a warning until that coroutine has run.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")
        val ad = interstitials[adUnitId]
        if (ad == null) {
            logger.w("isInterstitialReady called but no tracked interstitial exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        scope.value.launch {
            logger.i("destroyAllInterstitials()")
            // Every tracked ad is destroyed before both maps are emptied, so the next load for any
            // id starts fresh with no carried-over parameters.
            interstitials.values.forEach { it.destroy() }
            interstitials.clear()
            pendingInterstitialExtraParameters.clear()
        }
    }

    @JvmStatic
    fun loadAppOpen(context: Context, adUnitId: String, listener: CloudXAppOpenListener, revenueListener: CloudXAdRevenueListener) {
        scope.value.launch {
            logger.i("loadAppOpen(adUnitId=$adUnitId)")
            // As with interstitials, the context matters only on the first load for this id, and
            // the listeners given last receive callbacks.
            val ad = appOpens[adUnitId] ?: createAndStoreAppOpen(context, adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showAppOpen(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.value.launch {
            logger.i("showAppOpen(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // With no tracked app open ad, only a warning is logged; nothing is shown and no
            // listener is called.
            val ad = appOpens[adUnitId]
            if (ad == null) {
                logger.w("showAppOpen failed: no tracked app open ad exists for adUnitId=$adUnitId. " +
                        "Ensure loadAppOpen completes successfully before calling showAppOpen.")
                return@launch
            }
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) {
        // Same routing as setInterstitialExtraParameterJson, against appOpens and
        // pendingAppOpenExtraParameters.
        scope.value.launch {
            logger.i("setAppOpenExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                val ad = appOpens[adUnitId]
                if (ad != null) {
                    ad.setExtraParameter(key, null)
                } else {
                    pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                    if (pendingAppOpenExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingAppOpenExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = result.value
                    val ad = appOpens[adUnitId]
                    if (ad != null) {
                        ad.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingAppOpenExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                        if (pendingAppOpenExtraParameters[adUnitId].isNullOrEmpty()) {
                            pendingAppOpenExtraParameters.remove(adUnitId)
                        }
                    }
                }
                ExtraParameterJson.Result.Invalid -> logger.w("setAppOpenExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        scope.value.launch {
            logger.i("destroyAppOpen(adUnitId=$adUnitId)")
            // Pending parameters are dropped and the ad is untracked before destroy, as for
            // interstitials.
            pendingAppOpenExtraParameters.remove(adUnitId)
            val ad = appOpens.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyAppOpen called but no tracked app open ad exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean {
        // Synchronous, like isInterstitialReady: false until the queued load has stored the ad,
        // then the ad's own answer.
        logger.i("isAppOpenReady(adUnitId=$adUnitId)")
        val ad = appOpens[adUnitId]
        if (ad == null) {
            logger.w("isAppOpenReady called but no tracked app open ad exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    fun destroyAllAppOpens() {
        scope.value.launch {
            logger.i("destroyAllAppOpens()")
            // Destroys every tracked app open ad, then clears the tracked and pending maps.
            appOpens.values.forEach { it.destroy() }
            appOpens.clear()
            pendingAppOpenExtraParameters.clear()
        }
    }

    @JvmStatic
    fun loadRewarded(context: Context, adUnitId: String, listener: CloudXRewardedListener, revenueListener: CloudXAdRevenueListener) {
        scope.value.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // The context matters only on the first load for this id; listeners are replaced on
            // every call before load.
            val ad = rewardedAds[adUnitId] ?: createAndStoreRewarded(context, adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.value.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // With no tracked rewarded ad, only a warning is logged and nothing is shown.
            val ad = rewardedAds[adUnitId]
            if (ad == null) {
                logger.w("showRewarded failed: no tracked rewarded ad exists for adUnitId=$adUnitId. " +
                        "Ensure loadRewarded completes successfully before calling showRewarded.")
                return@launch
            }
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) {
        // Same routing as setInterstitialExtraParameterJson, against rewardedAds and
        // pendingRewardedExtraParameters.
        scope.value.launch {
            logger.i("setRewardedExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                val ad = rewardedAds[adUnitId]
                if (ad != null) {
                    ad.setExtraParameter(key, null)
                } else {
                    pendingRewardedExtraParameters[adUnitId]?.remove(key)
                    if (pendingRewardedExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingRewardedExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = result.value
                    val ad = rewardedAds[adUnitId]
                    if (ad != null) {
                        ad.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingRewardedExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingRewardedExtraParameters[adUnitId]?.remove(key)
                        if (pendingRewardedExtraParameters[adUnitId].isNullOrEmpty()) {
                            pendingRewardedExtraParameters.remove(adUnitId)
                        }
                    }
                }
                ExtraParameterJson.Result.Invalid -> logger.w("setRewardedExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.value.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            // Pending parameters are dropped and the ad is untracked before destroy, as for
            // interstitials.
            pendingRewardedExtraParameters.remove(adUnitId)
            val ad = rewardedAds.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyRewarded called but no tracked rewarded ad exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        // Synchronous; false until the queued loadRewarded has stored the ad.
        logger.i("isRewardedReady(adUnitId=$adUnitId)")
        val ad = rewardedAds[adUnitId]
        if (ad == null) {
            logger.w("isRewardedReady called but no tracked rewarded ad exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    fun destroyAllRewarded() {
        scope.value.launch {
            logger.i("destroyAllRewarded()")
            // Destroys every tracked rewarded ad, then clears the tracked and pending maps.
            rewardedAds.values.forEach { it.destroy() }
            rewardedAds.clear()
            pendingRewardedExtraParameters.clear()
        }
    }

    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        scope.value.launch {
            logger.i("arbiter(bidsJson=$bidsJson)")
            // When the parsed list is empty, the listener gets NONE_ARBITER_RESULT without any
            // CloudX call.
            val bids = ArbiterBidJsonParser.parse(bidsJson)
            if (bids.isEmpty()) {
                logger.w("arbiter: no valid bids; returning NONE without SDK call")
                listener.onCompleted(NONE_ARBITER_RESULT)
                return@launch
            }
            // Any Throwable from building the configuration or from CloudX.arbiter is caught, and
            // the listener gets the NONE result instead.
            try {
                CloudX.arbiter(CloudXArbiterConfiguration.builder(bids).build(), listener)
            } catch (t: Throwable) {
                logger.e("arbiter: SDK call failed: ${t.message}")
                listener.onCompleted(NONE_ARBITER_RESULT)
            }
        }
    }

    /**
     * Fixed no-winner result with platform NONE and its enum name, no bid id and no extras. One
     * instance serves both fallback paths in arbiter.
     */
    private val NONE_ARBITER_RESULT: CloudXArbiterResult = object : CloudXArbiterResult {
        override val bidId: String? = null
        override val id: String = ""
        override val platform: CloudXArbiterPlatform = CloudXArbiterPlatform.NONE
        override val platformName: String = CloudXArbiterPlatform.NONE.name
        override val extras: Map<String, String> = emptyMap()
    }

    /**
     * Shared privacy-flag mapping for `setHasUserConsentState` / `setDoNotSellState`.
     * -1 = unknown (null), 0 = false, 1 = true; any other state is logged and yields null.
     */
    @VisibleForTesting
    internal fun toPrivacyFlag(methodName: String, state: Int): Boolean? = when (state) {
        1 -> true
        0 -> false
        -1 -> null
        else -> {
            // Example: state 2 logs the caller's method name and gives null, the same value as -1.
            logger.e("$methodName: Invalid privacy state: $state")
            null
        }
    }
}

// Launches a coroutine and discards the resulting Job.
private fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
) {
    launch(context, start, block)
}
