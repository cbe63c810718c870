package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Builds the suspending block that observes a shown banner's events.
 * Each observer runs in its own child job launched in the block's scope.
 */
internal fun observeBannerEventsBlock(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
    impressedBeforeAttach: Boolean,
): suspend CoroutineScope.() -> Unit = {
    // Impression tracking, seeded with whether the banner was already impressed before attach.
    launch { observeBannerImpressions(banner, manager, impressedBeforeAttach) }

    // Visibility-driven refresh handling.
    launch { observeBannerVisibility(banner, manager) }

    // Forward the wrapper's expand/collapse events to the listener.
    launch {
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Expanded>()
            .collect(bannerExpandedCollector(manager))
    }
    launch {
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Collapsed>()
            .collect { collapsed ->
                manager.logger.i("Banner collapsed")
                // With no listener set, the collapse is only logged.
                manager.listener?.onAdCollapsed(collapsed.ad)
            }
    }

    // Observe the first post-load error and restart the refresh cycle.
    // For inline video the video is deactivated and the refresh loop does not start immediately.
    launch {
        // Suspends until the first non-null error. Only that error is handled; this coroutine then
        // ends, so later errors are not acted on here.
        val errorEvent = banner.wrapper.lastErrorEvent.first { it != null }
        manager.logger.w("Post-load banner error detected: $errorEvent - restarting refresh cycle")

        // Captured before deactivateInlineVideo runs, so the startImmediately choice below
        // reflects the state when the error arrived.
        val isInlineVideo = banner.wrapper.suspendsRefreshWhileDisplayed && manager.inlineVideoActive

        if (isInlineVideo) {
            manager.deactivateInlineVideo()
        }

        manager.adLoader.clearAuctionDedup()
        manager.destroyCurrentBanner()
        manager.startRefreshLoop(loadImmediately = !isInlineVideo)
    }
}
