package io.cloudx.sdk.internal.renderer.vast

/** Forwards tracker exposure events to the impression gate. */
@JvmInline
internal value class VisibilityFeeder(
    private val ad: VastFullscreenAd
) {
    /**
     * Suspends until the exposure flow completes; cancel the calling coroutine to stop forwarding.
     */
    suspend operator fun invoke(): Nothing =
        ad.visibilityTracker.exposure.collect(VisibilityExposureCollector(ad))
}
