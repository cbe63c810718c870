package io.cloudx.sdk

/**
 * Typed [CloudXArbiterBid] for a AdMob ad unit; without [manualRevenuePerImpressionUSD] it is priced
 * from the realized-price store.
 */
class AdMobBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.ADMOB,
    extras = extras,
)
