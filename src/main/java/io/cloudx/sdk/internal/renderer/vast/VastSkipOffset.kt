package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** VAST SkipOffset value: an absolute time ("HH:MM:SS.mmm") or a position percentage. */
internal sealed interface VastSkipOffset {
    data class Time(
        val offset: Duration,
    ) : VastSkipOffset

    /**
     * A whole-number percentage of the duration, e.g. 25 means one quarter.
     */
    data class Percent(
        val percent: Int,
    ) : VastSkipOffset
}
