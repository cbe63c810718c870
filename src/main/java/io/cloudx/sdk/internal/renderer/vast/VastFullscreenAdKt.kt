@file:JvmName("VastFullscreenAdKt")

package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Floor used when neither a SDK-config override nor the tag's skipoffset defines one.
 */
val DEFAULT_VIDEO_SKIP_FLOOR: Duration = 5.seconds

/**
 * Skip floor for a video ad: the resolved skip offset ([resolveRewardedSkipOffset]) if there is
 * one, otherwise [DEFAULT_VIDEO_SKIP_FLOOR].
 */
fun resolveSkipFloor(
    explicit: Duration,
    skipOffset: VastSkipOffset?,
    contentDuration: Duration,
): Duration =
    resolveRewardedSkipOffset(explicit, skipOffset, contentDuration)
        ?: DEFAULT_VIDEO_SKIP_FLOOR

/**
 * Resolves the skip offset: the explicit SDK-config override if positive, else the tag's time
 * offset, or its percent offset applied to a positive content duration. Null when none applies.
 */
fun resolveRewardedSkipOffset(
    explicit: Duration,
    skipOffset: VastSkipOffset?,
    contentDuration: Duration,
): Duration? =
    explicit.takeIf { it.isPositive() }
        ?: when (skipOffset) {
            is VastSkipOffset.Time -> skipOffset.offset
            is VastSkipOffset.Percent ->
                contentDuration.takeIf { it.isPositive() }?.times(skipOffset.percent / 100.0)
            // No skipoffset gives null, so resolveSkipFloor falls back to 5 s. Example: explicit
            // 0, Percent(25) and content 20 s give 5 s; with a zero content duration the result is
            // null instead.
            null -> null
        }
