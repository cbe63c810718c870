/*
 * Static entry points for Unity's Java side that forward one to one to JniBridge, so queuing, ad
 * tracking, JSON decoding and fallbacks all come from there. Calls that need an Activity or
 * Context take UnityPlayer.currentActivity at call time instead of receiving one. Beyond that,
 * initialize sends the hashed user id ahead of initialization with no plugin version, and
 * reportRevenueData logs around the forwarded call.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import androidx.annotation.Keep
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger

@Keep
@SuppressWarnings("unused")
object UnityBridge {

    private val logger: CloudXLogger = CXLogger.forComponent("UnityBridge")

    /**
     * Read fresh on every call, so each forwarded call uses the activity Unity reports at that
     * moment; nothing here keeps it.
     */
    private fun getActivity(): Activity {
        return UnityPlayer.currentActivity
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        // Answered synchronously, like the ready checks and reportRevenueData; every other call
        // here returns before its work runs on the main thread.
        return JniBridge.isInitialized()
    }

    @JvmStatic
    fun getVersion(): String {
        return JniBridge.getVersion()
    }

    @JvmStatic
    fun initialize(appKey: String, userId: String?, listener: CloudXInitializationListener) {
        // A non-null userId is queued through setHashedUserId before the initialize coroutine, so
        // CloudX gets the id first. The null plugin version means setPluginVersion is never called
        // for Unity.
        userId?.let { JniBridge.setHashedUserId(it) }
        JniBridge.initialize(getActivity(), appKey, null, listener)
    }

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        JniBridge.setMinLogLevel(logLevelName)
    }

    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        // Uses JniBridge's codes: 1 true, 0 false, -1 unknown. Any other number is logged as an
        // error and sent as unknown.
        JniBridge.setHasUserConsentState(state)
    }

    @JvmStatic
    fun setDoNotSellState(state: Int) {
        // Same codes and fallback as setHasUserConsentState.
        JniBridge.setDoNotSellState(state)
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        JniBridge.setHashedUserId(hashedUserId)
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        JniBridge.setUserKeyValue(key, value)
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        JniBridge.setAppKeyValue(key, value)
    }

    @JvmStatic
    fun clearAllKeyValues() {
        JniBridge.clearAllKeyValues()
    }

    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // Logs on both sides of the synchronous JniBridge call and returns its boolean unchanged,
        // so false covers both unparsable JSON and a failed SDK call.
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        val result = JniBridge.reportRevenueData(revenueDataJson)
        logger.i("reportRevenueData: JniBridge returned $result")
        return result
    }

    @JvmStatic
    fun createHorizontalBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // The activity is captured on the calling thread, while view creation is queued to the
        // main thread by JniBridge.
        JniBridge.createHorizontalBanner(getActivity(), adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun createVerticalBanner(
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // verticalPosition is passed on as a raw string, with no parsing here.
        JniBridge.createVerticalBanner(getActivity(), adUnitId, verticalPosition, listener, revenueListener)
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        JniBridge.showBanner(adUnitId)
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        JniBridge.hideBanner(adUnitId)
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        JniBridge.loadBanner(adUnitId)
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        JniBridge.startBannerAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        JniBridge.stopBannerAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        JniBridge.setBannerPlacement(adUnitId, placement)
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        JniBridge.setBannerCustomData(adUnitId, customData)
    }

    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, valueJson: String?) {
        // A null valueJson clears the key on the banner manager; malformed JSON is dropped with a
        // warning.
        JniBridge.setBannerExtraParameterJson(adUnitId, key, valueJson)
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        JniBridge.destroyBanner(adUnitId)
    }

    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // MRECs only take a grid position; this bridge has no vertical MREC entry point.
        JniBridge.createMrec(getActivity(), adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        JniBridge.showMrec(adUnitId)
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        JniBridge.hideMrec(adUnitId)
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        JniBridge.loadMrec(adUnitId)
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        JniBridge.startMrecAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        JniBridge.stopMrecAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        JniBridge.setMrecPlacement(adUnitId, placement)
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        JniBridge.setMrecCustomData(adUnitId, customData)
    }

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, valueJson: String?) {
        // A null valueJson clears the key; malformed JSON is dropped with a warning.
        JniBridge.setMrecExtraParameterJson(adUnitId, key, valueJson)
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        JniBridge.destroyMrec(adUnitId)
    }

    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // The current activity becomes the ad's Context only on the first load for this id; later
        // loads reuse the tracked ad and only swap its listeners.
        JniBridge.loadInterstitial(getActivity(), adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showInterstitial(adUnitId: String, placement: String?, customData: String?) {
        // Shows in whichever activity Unity reports now. With no interstitial tracked for this id,
        // JniBridge only logs a warning and no callback fires.
        JniBridge.showInterstitial(getActivity(), adUnitId, placement, customData)
    }

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, valueJson: String?) {
        // Values set before the first load are held by JniBridge and applied when the ad is
        // created.
        JniBridge.setInterstitialExtraParameterJson(adUnitId, key, valueJson)
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        JniBridge.destroyInterstitial(adUnitId)
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // False until a queued load has stored the ad, then whatever the ad reports.
        return JniBridge.isInterstitialReady(adUnitId)
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        // Also discards parameters still waiting for any interstitial ad unit.
        JniBridge.destroyAllInterstitials()
    }

    @JvmStatic
    fun loadAppOpen(
        adUnitId: String,
        listener: CloudXAppOpenListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // Like loadInterstitial, the activity serves as Context only when the ad is first created.
        JniBridge.loadAppOpen(getActivity(), adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showAppOpen(adUnitId: String, placement: String?, customData: String?) {
        JniBridge.showAppOpen(getActivity(), adUnitId, placement, customData)
    }

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, valueJson: String?) {
        JniBridge.setAppOpenExtraParameterJson(adUnitId, key, valueJson)
    }

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        JniBridge.destroyAppOpen(adUnitId)
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean {
        return JniBridge.isAppOpenReady(adUnitId)
    }

    @JvmStatic
    fun destroyAllAppOpens() {
        JniBridge.destroyAllAppOpens()
    }

    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // Like loadInterstitial, the activity serves as Context only when the ad is first created.
        JniBridge.loadRewarded(getActivity(), adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placement: String?,
        customData: String?
    ) {
        JniBridge.showRewarded(getActivity(), adUnitId, placement, customData)
    }

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, valueJson: String?) {
        JniBridge.setRewardedExtraParameterJson(adUnitId, key, valueJson)
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        JniBridge.destroyRewarded(adUnitId)
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        return JniBridge.isRewardedReady(adUnitId)
    }

    @JvmStatic
    fun destroyAllRewarded() {
        JniBridge.destroyAllRewarded()
    }

    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        // If no valid bids come out of bidsJson, or the SDK call throws, the listener receives a
        // result with platform NONE.
        JniBridge.arbiter(bidsJson, listener)
    }
}
