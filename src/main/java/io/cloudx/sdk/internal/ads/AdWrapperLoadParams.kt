/*
 * Options for loading an ad; the per-impression USD floor defaults to null.
 */
package io.cloudx.sdk.internal.ads

data class AdWrapperLoadParams(
    val floorRevenuePerImpressionUsd: Double? = null,
)
