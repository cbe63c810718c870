package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/**
 * Reports the banner's first impression as shown (unless it was impressed before attach), clicks,
 * hides and revenue to the manager's listeners.
 */
internal suspend fun observeBannerImpressions(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
    impressedBeforeAttach: Boolean,
) {
    var shown = impressedBeforeAttach
    banner.wrapper.event.collect { event ->
        when (event) {
            is AdViewWrapperEvent.Impression -> if (!shown) {
                shown = true
                manager.currentBannerShown = true
                manager.listener?.onAdShown(banner.ad)
                manager.metricsTelemetryTracker.track(TelemetryMetric.AdDisplay(banner.telemetry))
                banner.wrapper.onImpressionLevelBillableImpressionRegistered(true)
                AdRevenueDispatcher.dispatch(banner.ad, manager.revenueListener)
            }
            is AdViewWrapperEvent.Click -> {
                manager.listener?.onAdClicked(banner.ad)
                manager.metricsTelemetryTracker.track(TelemetryMetric.AdClick(banner.telemetry))
            }
            is AdViewWrapperEvent.Hide -> {
                manager.listener?.onAdHidden(banner.ad)
                manager.metricsTelemetryTracker.track(TelemetryMetric.AdHidden(banner.telemetry))
            }
            else -> Unit
        }
    }
}

/**
 * Pauses rendering of the banner while its container is not visible; when it shows again the
 * banner resumes and goes back into the container (suspending took it out).
 */
internal suspend fun observeBannerVisibility(banner: LoadedAd<AdViewWrapper>, manager: AdViewManager) {
    manager.bannerVisibility.collect { visible ->
        if (visible == true) {
            banner.wrapper.resumeRendering()
            banner.wrapper.attachToAdViewContainer()
        } else {
            banner.wrapper.suspendRendering()
        }
    }
}

/** Forwards an expand to the listener. */
internal fun bannerExpandedCollector(manager: AdViewManager) = FlowCollector<AdViewWrapperEvent.Expanded> { expanded ->
    manager.logger.i("Banner expanded")
    manager.listener?.onAdExpanded(expanded.ad)
}
