package io.cloudx.sdk.internal.realizedprice

/**
 * A realized price observation for a single ad unit, as harvested from
 * the CloudX revenue callback.
 *
 * @property cpm The realized price expressed as CPM in USD, fractional.
 * @property precision The revenue precision name as a plain string
 *   (or `"undefined"` when absent).
 */
data class RealizedPrice(
    val cpm: Double,
    val precision: String,
)
