/*
 * Converts a bid context into lifecycle tracking data.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Maps orchestrationId to reqId, fixes mediatorName to cloudx, and sets
 * capturesGoogleRealizedPrice only for bids whose network is GoogleWaterfall or GoogleAdManager.
 */
internal fun BidContext.toAdLifecycleTrackingContext(): AdLifecycleTrackingContext = AdLifecycleTrackingContext(
    auction = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        reqId = orchestrationId,
        adFormat = adType.name,
        mediatorName = "cloudx",
        networkName = bid.adNetwork.networkName,
    ),
    adType = adType,
    auctionPayload = auctionPayload,
    bidPayload = bidPayload,
    creativeId = bid.creativeId,
    capturesGoogleRealizedPrice = bid.adNetwork == AdNetwork.GoogleWaterfall ||
            bid.adNetwork == AdNetwork.GoogleAdManager,
)
