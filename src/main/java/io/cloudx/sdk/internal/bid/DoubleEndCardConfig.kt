/*
 * Plain data holder for app icon, name, call-to-action text and click-through values.
 */
package io.cloudx.sdk.internal.bid

data class DoubleEndCardConfig(
    val appIconUrl: String?,
    val appName: String?,
    val ctaText: String?,
    val clickThrough: String?,
)
