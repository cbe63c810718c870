/*
 * Groups player close and skip delays, mute, clickability, CTA text, orientation and an optional
 * DoubleEndCardConfig; clickableVideo defaults to false.
 */
package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

data class PlayerConfig(

    val closeDelay: Duration,

    val skipDelay: Duration,

    val mutedByDefault: Boolean?,
    val clickableVideo: Boolean = false,
    val ctaText: String?,
    val orientation: String?,

    val decConfig: DoubleEndCardConfig?

)
