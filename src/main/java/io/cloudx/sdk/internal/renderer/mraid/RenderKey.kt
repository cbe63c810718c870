/*
 * Groups the placement, device, privacy and debug settings into one value-compared key.
 */
package io.cloudx.sdk.internal.renderer.mraid

private data class RenderKey(
    val placementType: MraidPlacementType,
    val supportsInlineVideo: Boolean,
    val widthDp: Int,
    val heightDp: Int,
    val advertisingId: String,
    val lat: Boolean,
    val rendererDebug: Boolean,
    val appId: String,
)
