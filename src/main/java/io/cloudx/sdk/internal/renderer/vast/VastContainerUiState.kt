package io.cloudx.sdk.internal.renderer.vast

/**
 * What the VAST container's overlay shows: close / skip / CTA controls, the countdown and its
 * progress ring fraction (1 = full).
 */
internal data class VastContainerUiState(
    val closeVisible: Boolean = false,
    val ctaVisible: Boolean = false,
    val ctaEnabled: Boolean = false,
    val ctaClickable: Boolean = false,
    val skipVisible: Boolean = false,
    val escapeHatchVisible: Boolean = false,
    val countdownSeconds: Int? = null,
    val progress: Float = 1f,
)

/** The overlay views the container builds; the ad registers them as OMID friendly obstructions. */
internal class VastOverlayControls(
    val close: android.view.View,
    val countdown: android.view.View,
    val skip: android.view.View,
    val cta: android.view.View?,
    val videoTapCatcher: android.view.View,
    val endCardTapCatcher: android.view.View,
)
