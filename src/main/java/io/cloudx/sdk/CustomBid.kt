package io.cloudx.sdk

/**
 * Typed [CloudXArbiterBid] for a custom platform identified by [platformName], carrying the
 * [networkName], [revenuePerImpressionUSD] and [precision]. Additional params travel in [extras].
 */
class CustomBid(
    platformName: String,
    val networkName: String,
    val revenuePerImpressionUSD: Double,
    val precision: CloudXArbiterPrecision,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platformName = platformName,
    platform = CloudXArbiterPlatform.CUSTOM,
    extras = extras,
)
