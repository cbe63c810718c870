package io.cloudx.sdk.internal.ads.coordinator

/**
 * Receives one fill-source event per successful load, keyed by ad unit and auction.
 */
internal interface FillSourceNotifier {

    /**
     * Emits one fill-source event for a successful load.
     *
     * @param adUnitId The ad unit the load targeted.
     * @param auctionId The auction identifier of this load.
     * @param fillSource The fill-source value of the served fill (e.g. `"preserved"`).
     */
    fun notifyLoadSuccess(
        adUnitId: String,
        auctionId: String,
        fillSource: String,
    )
}
