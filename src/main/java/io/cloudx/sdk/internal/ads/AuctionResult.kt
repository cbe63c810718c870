package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdType
import kotlinx.coroutines.flow.StateFlow

/** One finished auction, as published on [CXAdLoader.auctionResults] (ILRD reads it). */
internal data class AuctionResult(
    val adType: AdType,
    val adUnitId: String,
    val auctionId: String,
    val auctionPayload: String?,
    val filled: Boolean,
    val postBid: Boolean = false,
)

/** Exposes the last error an ad wrapper reported, null while none. */
internal interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}

/** The publisher's extra bid-request fields, read at each auction. */
internal typealias PubBidRequestExtrasProvider = () -> Map<String, Any?>?
