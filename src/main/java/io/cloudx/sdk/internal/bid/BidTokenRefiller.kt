package io.cloudx.sdk.internal.bid

/**
 * Called after a bid request has been sent, with the token slots that were emptied for it.
 */
internal fun interface BidTokenRefiller {
    /**
     * An empty set is valid; bidTokenRefiller then launches nothing.
     */
    fun onBidRequestSent(emptied: Set<BidTokenRefillTarget>)
}
