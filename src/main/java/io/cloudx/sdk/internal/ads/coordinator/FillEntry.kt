package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import kotlinx.coroutines.Deferred

/**
 * A fill held for an ad unit.
 *
 * [InFlight] is a fill whose load is still running. [Loaded] is a fill whose load has already
 * finished.
 */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    val createdAt: Long,
    val ttlMs: Long,
    val originatingActivity: Activity?,
    /** Cache-decision category of the fill. Defaults to "preserved". */
    val source: String = "preserved",
) {
    /** A fill that has already loaded — no pending deferred. */
    class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        source: String = "preserved",
    ) : FillEntry(wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, originatingActivity, source)

    /** A fill whose load is still in flight; [pendingLoad] is the running load. */
    class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        val pendingLoad: Deferred<*>,
        source: String = "preserved",
    ) : FillEntry(wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, originatingActivity, source)
}
