package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

/** A CLOUDX bid taking part in the arbiter, with the payloads its auction returned. */
internal class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.CLOUDX, extras = emptyMap())
