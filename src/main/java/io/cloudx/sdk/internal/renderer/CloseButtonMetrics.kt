package io.cloudx.sdk.internal.renderer

import kotlin.math.roundToInt

/**
 * Pure sizing helpers for [CloseButton]. [sizePx] gives [CloseButton.sizePx] for the visible
 * on-screen button.
 */
internal object CloseButtonMetrics {

    /** Diameter of the visible icon + scrim, in dp. */
    const val VISUAL_DIAMETER_DP = 40

    /**
     * On-screen/tap-target side length of the close button, in **dp**, before converting to pixels
     * via [sizePx]. Larger than [VISUAL_DIAMETER_DP]; the icon + scrim sit inside this frame with a
     * transparent inset.
     */
    const val TAP_TARGET_DP = 50

    /** [TAP_TARGET_DP] expressed in **pixels** for display [density]. The button's drawn frame. */
    fun sizePx(density: Float): Int = (TAP_TARGET_DP * density).roundToInt()

    /** The 5dp transparent inset around the visible icon, in **pixels** for display [density]. */
    fun insetPx(density: Float): Int = (density * 5f).roundToInt()
}
