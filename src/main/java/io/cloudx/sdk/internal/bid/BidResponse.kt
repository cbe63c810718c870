package io.cloudx.sdk.internal.bid

/**
 * Parsed bid response; auctionPayload defaults to an empty string, other optional fields to null
 * or empty.
 */
internal data class BidResponse(
    val auctionId: String,
    val seatBids: List<SeatBid>,
    val auctionPayload: String = "",
    /**
     * Auction payload supplied by the arbiter, if any.
     */
    val arbiterAuctionPayload: String? = null,
    /**
     * No-bid reason code, if present.
     */
    val nbr: Int? = null,
    /**
     * Parsed `seatNonBid` rejections.
     */
    val seatNonBids: List<SeatNonBid> = emptyList(),
)
