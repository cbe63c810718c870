/*
 * Holds screen size in pixels and dp, plus the density values used to convert between them.
 */
package io.cloudx.sdk.internal.screen

data class ScreenInfo(
    val widthPx: Int,
    val heightPx: Int,
    val widthDp: Int,
    val heightDp: Int,
    val densityDpi: Int,
    val density: Float
)
