package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.toAdNetwork

/** One bid of an auction response (see [jsonToBidResponse] for its wire form). */
internal data class Bid(
    val id: String,
    val impId: String?,
    val adm: String,
    val price: Double,
    val creativeId: String?,
    val adomain: List<String>?,
    val mtype: OpenRtbMarkupType?,
    val networkNameRaw: String,
    val networkPlacement: String?,
    val creativeType: CreativeType?,
    val adapterExtras: Bundle,
    val playerConfig: PlayerConfig?,
    val bidPayload: String,
    val arbiterBidPayload: String?,
    val mediatorName: String?,
) {
    val adNetwork: AdNetwork get() = networkNameRaw.toAdNetwork()
    val networkName: String get() = adNetwork.networkName

    /** The price is a CPM; revenue is per impression. */
    val revenue: Double get() = price / 1000.0
}

/** A bid with the auction it came from. */
internal data class BidContext(
    val bid: Bid,
    val auctionId: String,
    val adUnitId: String,
    val adType: AdType,
    val auctionPayload: String,
    val bidPayload: String = bid.bidPayload,
    val orchestrationId: String? = null,
    val arbiterAuctionPayload: String? = null,
) {
    val revenue: Double get() = bid.revenue
    val arbiterBidPayload: String? get() = bid.arbiterBidPayload
}

/** A seat that did not bid, with the reason per impression. */
internal data class SeatNonBid(val seat: String?, val nonBids: List<NonBid>) {
    data class NonBid(val impId: String?, val statusCode: Int)
}

/** Who started a bid-token collection. */
internal enum class LaunchOrigin { PREFETCH, REFILL }
