package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore

private const val IMPRESSIONS_PER_CPM: Double = 1_000.0

/**
 * Returns null for an empty list or when no bid has a finite price. On equal revenue the earlier
 * bid wins. Without store, AdMob and GAM bids need a manual price to compete.
 */
public fun highestPlaintextBid(
    bids: List<CloudXArbiterBid>,
    store: RealizedPriceStore? = null
): CloudXArbiterBid? = bids.asSequence()
    .map { bid -> bid to bid.plaintextRevenuePerImpressionUSD(store) }
    .filter { (_, plaintextRevenue) -> plaintextRevenue.isFinite() }
    .maxByOrNull { (_, plaintextRevenue) -> plaintextRevenue }
    ?.first

/**
 * Return this bid's revenue in USD per impression.
 *
 * PubMatic prices and realized prices from [store] are CPMs and are divided by 1000.
 * AdMob and GAM bids without a manual or stored realized price, and bids of any other type,
 * return [Double.NEGATIVE_INFINITY], which [highestPlaintextBid] filters out before selecting
 * the winner.
 */
private fun CloudXArbiterBid.plaintextRevenuePerImpressionUSD(
    store: RealizedPriceStore?
): Double = when (this) {
    is CXArbiterBid -> revenue
    is LevelPlayBid -> revenue
    is PubMaticBid -> price / IMPRESSIONS_PER_CPM
    is CustomBid -> revenuePerImpressionUSD
    is AdMobBid -> {
        // A manual price wins over the store; a stored CPM of 12.0 gives 0.012 per impression.
        manualRevenuePerImpressionUSD
            ?: store?.get(adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)
            ?: Double.NEGATIVE_INFINITY
    }
    is GamBid -> {
        manualRevenuePerImpressionUSD
            ?: store?.get(adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)
            ?: Double.NEGATIVE_INFINITY
    }
    else -> Double.NEGATIVE_INFINITY
}

/** Extension form of [highestPlaintextBid]. */
@JvmName("highestPlaintextBidOf")
public fun List<CloudXArbiterBid>.highestPlaintextBid(store: RealizedPriceStore? = null): CloudXArbiterBid? =
    highestPlaintextBid(this, store)
