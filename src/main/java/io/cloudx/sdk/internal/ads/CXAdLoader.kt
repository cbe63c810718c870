package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Collections

/**
 * The SDK's own auction loader: runs an auction through [auctionCoordinator], then tries the
 * bids from the highest price down — waiting for the bid's adapter to finish initialising, then
 * building its wrapper with [createAd] and loading it within [adapterLoadTimeoutMillis]. The
 * first wrapper that loads wins; the others are destroyed. Each auction is published on
 * [auctionResults]; what became of each bid (load success, loss, bid outcomes for the
 * impression) goes to [eventTelemetryTracker].
 */
internal class CXAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker? = null,
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val adType: AdType,
    private val createAd: suspend (BidContext) -> LoadedAd<T>,
    private val postBidTokensEnabled: Boolean = false,
    private val optimisticLoadingEnabled: Boolean = false,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> Unit = {},
) : AdLoader<T> {

    private val logger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    /** The context of the last auction this loader ran. */
    class AuctionSnapshot(val context: BidContext?)

    @Volatile
    var lastAuctionSnapshot: AuctionSnapshot = AuctionSnapshot(null)
        private set

    /** Bid ids already served per auction, so one bid is never loaded twice. */
    private val servedBids = Collections.synchronizedMap(mutableMapOf<String, MutableSet<String>>())

    sealed class OptimisticOutcome<T : AdWrapper> {
        class Blocking<T : AdWrapper>(val result: CXResult<LoadedAd<T>>) : OptimisticOutcome<T>()
        class Optimistic<T : AdWrapper>(val loadedAd: LoadedAd<T>, val pendingLoad: Deferred<*>) : OptimisticOutcome<T>()
    }

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> {
        val auction = when (val result = auctionCoordinator.runAuction(orchestrationId)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        if (auction.bids.isEmpty()) {
            val noFill = CloudXErrorCode.NO_FILL.toCloudXError("No bids for $adUnitName")
            publish(auction, noFill)
            return noFill.toFailure()
        }
        lastAuctionSnapshot = AuctionSnapshot(auction.bids.firstOrNull())
        var lastError: CloudXError = CloudXErrorCode.NO_FILL.toCloudXError()
        val outcomes = mutableListOf<TelemetryBidOutcome>()
        for ((index, bidContext) in auction.bids.withIndex()) {
            val served = servedBids.getOrPut(bidContext.auctionId) { mutableSetOf() }
            if (!served.add(bidContext.bid.id)) continue
            val loaded = try {
                awaitAdapterInitConcluded(bidContext.bid.adNetwork)
                createAd(bidContext)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w("Could not create ad for bid ${bidContext.bid.id}: $e")
                lastError = e.toCloudXError()
                outcomes += trackLoss(bidContext, LossReason.LOAD_FAILED, lastError)
                continue
            }
            val result = try {
                withTimeoutOrNull(adapterLoadTimeoutMillis.coerceAtLeast(1L)) { loaded.wrapper.load() }
            } catch (e: CancellationException) {
                loaded.wrapper.destroy()
                throw e
            } ?: CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError().toFailure()
            when (result) {
                is CXResult.Success -> {
                    lastAuctionSnapshot = AuctionSnapshot(bidContext)
                    publish(auction, null)
                    // The bids below this one were never tried: lost to it. The outcomes go with
                    // the impression.
                    val tracking = bidContext.toAdLifecycleTrackingContext()
                    eventTelemetryTracker?.trackLoadSuccess(tracking.auction, tracking.auctionPayload, tracking.bidPayload)
                    outcomes += TelemetryBidOutcome(bidContext.bidPayload, TelemetryBidOutcome.Outcome.SERVED)
                    auction.bids.drop(index + 1).forEach { outcomes += trackLoss(it, LossReason.LOST_TO_HIGHER_BID) }
                    eventTelemetryTracker?.setBidOutcomes(bidContext.auctionId, outcomes)
                    // A native load hands back its assets with the ad; the auction it came from
                    // goes with it (telemetry, and what a cached fill is filed under).
                    return loaded.copy(
                        ad = loaded.ad.withNativeAd(result.value.nativeAd),
                        telemetry = AdLoadTelemetry(tracking.auction, tracking.auctionPayload),
                    ).toSuccess()
                }
                is CXResult.Failure -> {
                    logger.d("Bid ${bidContext.bid.id} failed to load: ${result.error.message}")
                    lastError = result.error
                    outcomes += trackLoss(bidContext, LossReason.LOAD_FAILED, result.error)
                    loaded.wrapper.destroy()
                }
            }
        }
        publish(auction, lastError)
        return lastError.toFailure()
    }

    /**
     * Without optimistic loading this is a plain [load]. With it, the load runs in [scope] and
     * the caller gets it as the pending part of the outcome once it is done.
     */
    suspend fun loadOrOptimistic(scope: CoroutineScope, startMs: Long): OptimisticOutcome<T> {
        if (!optimisticLoadingEnabled) return OptimisticOutcome.Blocking(load(startMs))
        val pending = scope.async { load(startMs) }
        return when (val result = pending.await()) {
            is CXResult.Success -> OptimisticOutcome.Optimistic(result.value, pending)
            is CXResult.Failure -> OptimisticOutcome.Blocking(result)
        }
    }

    override fun release(loadedAd: LoadedAd<out T>) {
        loadedAd.wrapper.destroy()
    }

    override fun clearAuctionDedup(auctionId: String) {
        servedBids.remove(auctionId)
    }

    override fun clearAuctionDedup() {
        servedBids.clear()
    }

    /** Reports [bidContext] as lost for [reason]; returns its outcome for the impression. */
    private fun trackLoss(bidContext: BidContext, reason: LossReason, error: CloudXError? = null): TelemetryBidOutcome {
        val tracking = bidContext.toAdLifecycleTrackingContext()
        eventTelemetryTracker?.trackLoss(tracking.auction, tracking.auctionPayload, tracking.bidPayload, reason, error)
        val outcome = if (reason == LossReason.LOAD_FAILED) TelemetryBidOutcome.Outcome.FAILED else TelemetryBidOutcome.Outcome.LOST
        return TelemetryBidOutcome(bidContext.bidPayload, outcome)
    }

    private fun publish(auction: AuctionCoordinator.Auction, error: CloudXError?) {
        val response = auction.response ?: return
        _auctionResults.tryEmit(
            AuctionResult(
                adType = adType,
                adUnitId = adUnitId,
                auctionId = response.auctionId.ifEmpty { auction.auctionId },
                auctionPayload = response.auctionPayload,
                filled = error == null,
            )
        )
    }

    companion object {
        private val _auctionResults = MutableSharedFlow<AuctionResult>(extraBufferCapacity = 64)
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }
}
