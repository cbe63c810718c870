package io.cloudx.sdk.internal.bid

/**
 * The format of this markup: 1=banner, 2=video, 3=audio, 4=native.
 */
enum class OpenRtbMarkupType(val value: Int) {
    /**
     * Indicates this `bid` response represents a banner ad.
     */
    Banner(1),

    /**
     * Indicates this `bid` response represents a video ad.
     */
    Video(2),

    /**
     * Indicates this `bid` response represents an audio ad.
     */
    Audio(3),

    /**
     * Indicates this `bid` response represents a native ad.
     */
    Native(4);

    companion object {
        /**
         * Returns null for a null input or any value outside 1..4, so callers must handle an
         * unrecognized type.
         */
        fun from(value: Int?): OpenRtbMarkupType? = entries.firstOrNull { it.value == value }
    }
}
