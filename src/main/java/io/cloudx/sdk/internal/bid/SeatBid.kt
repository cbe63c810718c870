/*
 * Holds a list of Bid values as one immutable data object.
 */
package io.cloudx.sdk.internal.bid

internal data class SeatBid(
    val bids: List<Bid>
)
