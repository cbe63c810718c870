/*
 * Exposes the app-open ad format through the public CloudXAppOpenAd interface by handing every
 * call to one FullscreenAdManager set up for APP_OPEN. The manager is built once, when the class
 * is constructed, with the loader, show timeout, cache, fill-source and preload settings. The only
 * app-open-specific logic is turning AppOpenWrapperEvent values into FullscreenAdEvent values.
 * Listener assignments are kept here and also pushed into the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * The default preloadConfig takes cacheTtlMs as its last argument, so a custom TTL also changes
 * that default unless preloadConfig is passed explicitly.
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    cacheTtlMs: Long = 240_000L,
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    preloadLimit: Int = 0,
    maxConcurrentLoads: Int = 1,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, cacheTtlMs),
) : CloudXAppOpenAd {
    // adEvent returns null for any wrapper event outside the six mapped kinds; FullscreenAdManager
    // decides what null means.
    val fullscreenAdManager = FullscreenAdManager(
        managerName = "AppOpenManager",
        adUnitId = adUnitId,
        format = CloudXAdFormat.APP_OPEN,
        adLoader = adLoader,
        adEvent = {
            when (this) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(ad, error)
                else -> null
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        expirationMs = cacheTtlMs,
        fillSourceNotifier = fillSourceNotifier,
        preloadLoadCount = preloadLimit,
        preloadConfig = preloadConfig,
        maxConcurrentLoads = maxConcurrentLoads,
    )

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            // Storing the value keeps the getter consistent with what the caller set.
            field = value
            // Forwarding right away means later callbacks from the manager reach the new listener,
            // or none if null is set.
            fullscreenAdManager.listener = value
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // This class holds no ad state, so readiness, loading, showing and teardown all depend on the
    // manager.
    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()
    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }
    override fun load() { fullscreenAdManager.load() }
    override fun show(activity: Activity, placementName: String?, bidResponse: String?) { fullscreenAdManager.show(activity, placementName, bidResponse) }
    override fun destroy() { fullscreenAdManager.destroy() }
}
