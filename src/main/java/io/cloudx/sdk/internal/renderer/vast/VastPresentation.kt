/*
 * Bundles what a presenter needs to show a VAST ad: the video WebView, optional CTA text and
 * orientation, a UI state stream to observe, telemetry and a callback sink.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlinx.coroutines.flow.StateFlow

/**
 * Inputs for [VastPresenter.present]. The presenter reports user gestures and lifecycle events
 * through [Listener].
 */
internal class VastPresentation(
    val webView: VastWebView,
    val ctaText: String?,
    val orientation: String?,
    val uiState: StateFlow<VastContainerUiState>,
    val listener: Listener,
    val rendererTelemetry: RendererTelemetry,
) {
    interface Listener {
        /**
         * Hands over the overlay controls once the presenter has built them.
         */
        fun onControlsReady(controls: VastOverlayControls)
        fun onVisible()
        fun onVideoClick()
        fun onCtaClick()
        fun onSkip()
        fun onEndCardClick()
        fun onClose()
    }
}
