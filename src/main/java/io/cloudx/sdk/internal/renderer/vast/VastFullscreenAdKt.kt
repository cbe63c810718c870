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
internal fun resolveSkipFloor(
    playerSkipDelay: Duration,
    vastSkipOffset: VastSkipOffset?,
    mediaDuration: Duration,
): Duration =
    resolveRewardedSkipOffset(playerSkipDelay, vastSkipOffset, mediaDuration)
        ?: DEFAULT_VIDEO_SKIP_FLOOR

/**
 * Resolves the skip offset: the explicit SDK-config override if positive, else the tag's time
 * offset, or its percent offset applied to a positive content duration. Null when none applies.
 */
internal fun resolveRewardedSkipOffset(
    playerSkipDelay: Duration,
    vastSkipOffset: VastSkipOffset?,
    mediaDuration: Duration,
): Duration? =
    playerSkipDelay.takeIf { it.isPositive() }
        ?: when (vastSkipOffset) {
            is VastSkipOffset.Time -> vastSkipOffset.offset
            is VastSkipOffset.Percent ->
                mediaDuration.takeIf { it.isPositive() }?.times(vastSkipOffset.percent / 100.0)
            // No skipoffset gives null, so resolveSkipFloor falls back to 5 s. Example: explicit
            // 0, Percent(25) and content 20 s give 5 s; with a zero content duration the result is
            // null instead.
            null -> null
        }
