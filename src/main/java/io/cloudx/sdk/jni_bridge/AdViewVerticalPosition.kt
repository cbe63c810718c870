package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

enum class AdViewVerticalPosition {
    /**
     * Positions of vertical ads on the left side of the screen.
     */
    Left,

    /**
     * Positions of vertical ads on the right side of the screen.
     */
    Right;

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("AdViewVerticalPosition")

        /** Parses a string into an AdViewVerticalPosition. */
        fun fromString(value: String): AdViewVerticalPosition {
            // Matching ignores case on the enum name. Any unrecognized input logs the list of
            // valid names and falls back to Left rather than throwing.
            val position = entries.find { it.name.equals(value, ignoreCase = true) }
            return position ?: run {
                logger.w(
                    "Invalid AdViewVerticalPosition: $value. Falling back to Left. " +
                            "Valid values: ${entries.joinToString { it.name }}"
                )
                Left
            }
        }
    }
}
