package io.cloudx.sdk

/**
 * Typed [CloudXArbiterBid] for a Gam ad unit; without [manualRevenuePerImpressionUSD] it is priced
 * from the realized-price store.
 */
class GamBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.GAM,
    extras = extras,
)
