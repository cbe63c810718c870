package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/**
 * Backslashes are escaped first so the backslashes added for quotes and newlines are not doubled.
 */
private fun String.toJavaScriptArgument(): String {
    val source = this

    // escape characters that could break out of the single-quoted JavaScript string
    val result = source.replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    return "'$result'"
}

private fun ViewExposure.toJavaScriptArgument(density: Float): String {
    val exposure = this
    val visibleRectangle = exposure.visibleRectangle

    // Each field carries its own trailing comma; height has none because it closes the object.
    val exposedPercentage = "\"exposedPercentage\":${exposure.exposedPercentage},"
    val x = "\"x\":${visibleRectangle.x.toDensityIndependentPixels(density)},"
    val y = "\"y\":${visibleRectangle.y.toDensityIndependentPixels(density)},"
    val width = "\"width\":${visibleRectangle.width.toDensityIndependentPixels(density)},"
    val height = "\"height\":${visibleRectangle.height.toDensityIndependentPixels(density)}"

    // null used for 'occlusionRectangles'
    return "{$exposedPercentage\"visibleRectangle\":{$x$y$width$height},\"occlusionRectangles\":null}"
}

private fun Int.toDensityIndependentPixels(density: Float): Int {
    val value = this
    // Truncates toward zero, e.g. 301 px at density 2.0 gives 150 dp.
    return (value / density).toInt()
}
