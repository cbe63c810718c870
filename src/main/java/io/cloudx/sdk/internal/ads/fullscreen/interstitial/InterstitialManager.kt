/*
 * Implements the public interstitial API entirely by delegation: one FullscreenAdManager, built at
 * construction, does all of the loading, caching, preloading and showing. The manager's wrapper
 * events pass through the adEvent mapping. The two listener properties copy each value they are
 * given into that manager. Because of this, a listener set at any time, before or after load, is
 * the one the manager calls.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * The interstitial counterpart of RewardedManager: all loading and showing runs in
 * [FullscreenAdManager]; interstitial wrapper events map onto the shared fullscreen events.
 */
internal class InterstitialManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<InterstitialWrapper>,
    showConfirmationTimeoutMillis: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillTtlMs: Long = 240_000L,
    notifier: FillSourceNotifier = NoopFillSourceNotifier,
    limiter: Int = 1,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXInterstitialAd {

    // The mapping turns every wrapper event except Load into a FullscreenAdEvent. Load maps to
    // null, so it has no fullscreen counterpart. The value fillTtlMs is used both as the cached
    // fill's expiry and as the last argument of the default preloadConfig. The value limiter
    // becomes maxConcurrentLoads, which defaults to 1.
    val fullscreenAdManager = FullscreenAdManager(
        managerName = "InterstitialManager",
        adUnitId = adUnitId,
        format = CloudXAdFormat.INTERSTITIAL,
        adLoader = adLoader,
        adEvent = {
            when (this) {
                is InterstitialWrapperEvent.Show -> FullscreenAdEvent.Show(ad)
                is InterstitialWrapperEvent.Click -> FullscreenAdEvent.Click(ad)
                is InterstitialWrapperEvent.Hide -> FullscreenAdEvent.Hide(ad)
                is InterstitialWrapperEvent.Impression -> FullscreenAdEvent.Impression(ad)
                is InterstitialWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(ad)
                is InterstitialWrapperEvent.Error -> FullscreenAdEvent.Error(ad, error)
                is InterstitialWrapperEvent.Load -> null
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMillis,
        cacheEnabledProvider = cacheEnabledProvider,
        expirationMs = fillTtlMs,
        fillSourceNotifier = notifier,
        preloadConfig = preloadConfig,
        maxConcurrentLoads = limiter,
    )

    // The setter keeps the value here, so the getter can return it, and also pushes it into
    // fullscreenAdManager, which is where callbacks actually come from. If the assignment to the
    // manager were dropped, a listener set here would never be called.
    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            fullscreenAdManager.listener = value
        }
    // This setter uses the same two steps as listener. Revenue callbacks are made by
    // fullscreenAdManager, so that manager must receive the value as well.
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    // A load call only starts loading, and the result reaches the listener later. To check for a
    // fill in the meantime, call isAdReady.
    override fun load() = fullscreenAdManager.load()

    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    override fun destroy() = fullscreenAdManager.destroy()
}
