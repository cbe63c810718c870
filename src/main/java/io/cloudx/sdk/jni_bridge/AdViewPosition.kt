/*
 * Nine screen anchors for ad views. fromString matches names ignoring case and falls back to
 * BottomCenter with a warning. For example, "bottomleft" gives BottomLeft, while "Bottom" matches
 * nothing.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("AdViewPosition")
        fun fromString(value: String): AdViewPosition {
            val position = entries.find { it.name.equals(value, ignoreCase = true) }
            return position ?: run {
                logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: ${entries.joinToString { it.name }}")
                BottomCenter
            }
        }
    }
}
