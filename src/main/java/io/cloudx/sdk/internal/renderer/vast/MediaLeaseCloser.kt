package io.cloudx.sdk.internal.renderer.vast

/** Releases the media lease, if any. */
@JvmInline
internal value class MediaLeaseCloser(
    private val ad: VastFullscreenAd,
) {
    /**
     * Does nothing when the ad holds no media lease, and then yields null.
     */
    suspend operator fun invoke() = ad.mediaLease?.close()
}
