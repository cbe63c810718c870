package io.cloudx.sdk.internal.renderer.vast

/** Runs the VAST load pipeline on [ad] and returns its result. */
@JvmInline
internal value class LoadPipelineRunner(
    private val ad: VastFullscreenAd,
) {
    /**
     * Returns whatever the ad's loadPipeline returns, without changing the result.
     */
    suspend operator fun invoke() = ad.loadPipeline()
}
