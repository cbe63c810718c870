package io.cloudx.sdk.internal.renderer

import java.util.Locale

enum class CreativeType {
    HTML,
    VAST,
    NATIVE,
    ;

    /**
     * Locale.ROOT keeps the token mapping the same under any device locale. STATIC and MRAID both
     * map to HTML.
     */
    companion object {
        /**
         * Map a creative-type token to a [CreativeType], case-insensitively. Returns null when the
         * token is unknown.
         */
        fun from(value: String): CreativeType? = when (value.uppercase(Locale.ROOT)) {
            "VAST" -> VAST
            "STATIC", "HTML", "MRAID" -> HTML
            "NATIVE" -> NATIVE
            else -> null
        }
    }
}
