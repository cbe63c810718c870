/*
 * Enumerates tracking event names and maps attribute strings back to entries through a map built
 * once from every entry.
 */
package io.cloudx.sdk.internal.renderer.vast

/**
 * IAB VAST `Tracking @event` values; [xmlName] is the attribute value.
 */
internal enum class VastTrackingEvent(
    val xmlName: String,
) {
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    CLOSE_LINEAR("closeLinear"),
    PAUSE("pause"),
    RESUME("resume"),
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),
    CREATIVE_VIEW("creativeView"),
    ;

    companion object {
        private val byXmlName = entries.associateBy { it.xmlName }

        /**
         * Returns null for any name not listed here, and matching is case-sensitive.
         */
        fun fromXmlName(name: String): VastTrackingEvent? = byXmlName[name]
    }
}
