package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Runs one auction for an ad unit: builds the bid request (BidSignalsProvider), posts it through
 * [bidApi], hands the emptied bid-token slots to [bidTokenRefiller] and returns the bids as
 * [BidContext]s, highest price first. An answer without bids is an auction with no bids (the
 * server's auction id and payload kept for revenue attribution).
 */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: PubBidRequestExtrasProvider = { null },
    private val neftaService: CXNeftaService? = null,
    private val arbiterEnabled: Boolean = false,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker? = null,
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val bidTokenRefiller: BidTokenRefiller? = null,
) {
    /** The auction made by the last [runAuction], or null before the first. */
    data class Auction(val auctionId: String, val response: BidResponse?, val bids: List<BidContext>)

    suspend fun runAuction(orchestrationId: String? = null): CXResult<Auction> {
        val auctionId = randomUUID()
        val payload = bidSignalsProvider.createBidRequestPayload(
            auctionId = auctionId,
            adUnitId = adUnitId,
            type = adType,
            pubBidRequestExtrasProvider = { pubBidRequestExtrasProvider().orEmpty() },
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
        )
        val result = bidApi.invoke(appKey, auctionId, payload.bodyJson)
        bidTokenRefiller?.onBidRequestSent(payload.emptiedTokenSlots)
        val response = when (result) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        val bids = response.seatBids.flatMap { it.bids }
            .sortedByDescending { it.price }
            .map { bid ->
                BidContext(
                    bid = bid,
                    auctionId = response.auctionId.ifEmpty { auctionId },
                    adUnitId = adUnitId,
                    adType = adType,
                    auctionPayload = response.auctionPayload,
                    bidPayload = bid.bidPayload,
                    orchestrationId = orchestrationId,
                )
            }
        return Auction(auctionId, response, bids).toSuccess()
    }
}
