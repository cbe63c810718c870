package io.cloudx.sdk

/**
 * Typed [CloudXArbiterBid] for a PubMatic bid with its [price] and optional [partnerName].
 * PubMatic-specific params travel in [extras].
 */
class PubMaticBid(
    val price: Double,
    val partnerName: String?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.PUBMATIC,
    extras = extras,
)
