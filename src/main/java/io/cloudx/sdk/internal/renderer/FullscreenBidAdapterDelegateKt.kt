@file:JvmName("FullscreenBidAdapterDelegateKt")

package io.cloudx.sdk.internal.renderer

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Example: a closeDelay of 0 s or -2 s resolves to 5 s, while 3 s stays 3 s.
 */
val DEFAULT_CLOSE_BUTTON_DELAY = 5.toDuration(DurationUnit.SECONDS)

/**
 * Resolves a `closeDelay` value from [PlayerConfig] to a Duration that the renderer can use.
 *
 * - `null` (key absent) -> [DEFAULT_CLOSE_BUTTON_DELAY]
 * - Zero or negative duration -> treated as absent
 * - Positive duration -> used as is
 */
fun resolveCloseButtonDelay(configured: Duration?): Duration =
    configured.takeIf { it?.isPositive() == true } ?: DEFAULT_CLOSE_BUTTON_DELAY
