/*
 * Adapts the generic fullscreen ad manager to the rewarded format: load, show, readiness checks,
 * extra parameters and destroy are all delegated to one FullscreenAdManager built at construction.
 * Rewarded wrapper events are translated into shared fullscreen events through the adEvent mapper,
 * except the reward event, which goes straight to the current listener. The listener and revenue
 * listener setters copy each new value into the manager, so both objects hold the same callbacks.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Defaults leave caching and preloading off; the default preload config takes its fill TTL from
 * expirationMs, so passing only expirationMs = 60_000 also gives fillTtlMs = 60_000.
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    expirationMs: Long = 240_000L, // 4 minutes default
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    preloadLoadCount: Int = 0,
    maxConcurrentLoads: Int = 1,
    preloadConfig: PreloadConfig = PreloadConfig(
        globalEnabled = false,
        adUnitEnabled = false,
        commitRateFloorPct = 0,
        cacheEnabled = false,
        fillTtlMs = expirationMs,
    ),
) : CloudXRewardedAd {

    // The adEvent mapper runs with the wrapper event as receiver and returns the matching
    // FullscreenAdEvent, or null for events the manager should not handle.
    val fullscreenAdManager = FullscreenAdManager(
        managerName = "RewardedManager",
        adUnitId = adUnitId,
        format = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        adEvent = {
            val wrapperEvent = this
            when (wrapperEvent) {
                is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(wrapperEvent.ad)
                is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(wrapperEvent.ad)
                is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(wrapperEvent.ad)
                is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(wrapperEvent.ad)
                is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(wrapperEvent.ad, wrapperEvent.error)
                is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(wrapperEvent.ad)
                is RewardedWrapperEvent.Reward -> {
                    // Special handling for reward event
                    listener?.onUserRewarded(wrapperEvent.ad, wrapperEvent.reward)
                    // Returning null keeps rewards out of the shared pipeline; the listener is
                    // read when the event fires, so a listener set after construction still gets
                    // rewards.
                    null // Not passed through
                }

                else -> null // Load
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        expirationMs = expirationMs,
        fillSourceNotifier = fillSourceNotifier,
        preloadLoadCount = preloadLoadCount,
        preloadConfig = preloadConfig,
        maxConcurrentLoads = maxConcurrentLoads,
    )

    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            // Rewards use this class's field while other events go through the manager's copy, so
            // both must hold the same listener.
            fullscreenAdManager.listener = value // Keep in sync
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value // Keep in sync
        }

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
