/*
 * Builds CloudXAdDto snapshots, either from any CloudXAd or from a finished bid. Each builder
 * rebuilds the whole data class and copies every field except the one it is replacing. The
 * ad-values map carries auction and bid payloads under fixed keys, and only non-empty ones are
 * included.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.bid.BidContext

/**
 * Copies every property into a new data-class value, so the result no longer depends on the source
 * object.
 */
internal fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues,
)

/**
 * Keeps every field except placement, which is replaced, and a null placement is stored as given.
 */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues,
)

/**
 * Replaces only the native ad, so passing null removes it.
 */
internal fun CloudXAd.withNativeAd(nativeAd: CloudXNativeAd?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues,
)

/**
 * Revenue precision is not passed, so it falls back to "estimated", and the native ad is left
 * null. The network name is taken from the bid's raw name.
 */
internal fun BidContext.toCloudXAd(
    adFormat: CloudXAdFormat,
    placement: String? = null,
): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = bid.networkNameRaw,
    networkPlacement = bid.networkPlacement,
    revenue = revenue,
    adValues = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload,
    ),
)

/**
 * Builds the ad values map, leaving out empty payloads and blank arbiter payloads.
 */
internal fun cloudXAdValues(
    auctionPayload: String = "",
    bidPayload: String = "",
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
): Map<String, String> = buildMap {
    // Empty strings are dropped but whitespace is kept, so a bid payload of " " is still stored.
    if (auctionPayload.isNotEmpty()) put("auction_payload", auctionPayload)
    if (bidPayload.isNotEmpty()) put("bid_payload", bidPayload)
    // Arbiter payloads are dropped when they are null or blank, so "  " is left out even though
    // the same value would be kept as a bid payload.
    if (!arbiterAuctionPayload.isNullOrBlank()) put("arbiter_auction_payload", arbiterAuctionPayload)
    if (!arbiterBidPayload.isNullOrBlank()) put("arbiter_bid_payload", arbiterBidPayload)
}
