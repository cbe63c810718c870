/*
 * Reports what happens to one ad to session metrics and to the event and metrics telemetry
 * trackers, tagging each report with the auction context and payloads of its
 * AdLifecycleTrackingContext. Impressions also feed the time-to-first-ad metric and, when the
 * context opts in and a Google realized-price Bundle arrives, store a realized CPM. Adapter
 * Bundles are read through the extension functions for creative ID, ILRD revenue and precision.
 * The impression flag and the destroyed latch can be read safely from any thread, and destruction
 * is reported at most once.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

internal class AdLifecycleTracker(
    private val context: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    /** Stores Google ILRD realized prices from adapter impression payloads. */
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {

    private val logger = CXLogger.forComponent("AdLifecycleTracker")

    @Volatile
    var didFireImpression = false
        private set

    /**
     * compareAndSet on this latch lets only the first of repeated or concurrent trackDestroyed
     * calls emit.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Copies context.auction with bid and seat ID replaced, so callers passing neither get both
     * fields null rather than the values in context.auction.
     */
    private fun auctionContext(
        bidId: String? = null,
        seatId: String? = null,
    ) = context.auction.copy(bidId = bidId, seatId = seatId)

    /**
     * Look up creative_id from Bundle if not already set from payload.
     */
    private fun resolveCreativeId(bundle: Bundle?): String? {
        if (!context.creativeId.isNullOrBlank()) return null
        if (bundle == null) return null
        // "creative_id" is checked before "creativeId", and a blank value counts as missing.
        return bundle.tryExtractCreativeId()
    }

    /**
     * Extract ILRD revenue (USD) from the Bundle if present.
     */
    private fun resolveRealizedRevenueUsd(bundle: Bundle?): Double? {
        if (bundle == null) return null
        // A non-USD currency is only logged, so valueMicros 2500 returns 2500 / 1,000,000 = 0.0025
        // whatever the currency.
        return bundle.tryExtractIlrdRevenueUsd(logger)
    }

    /** Placement and custom data have no field in the auction context, so they are not sent. */
    fun trackImpression(placement: String? = null, customData: String? = null, bundle: Bundle? = null) {
        // Raised before any tracker runs, so it is already true if a later step throws.
        didFireImpression = true
        sessionMetricsTracker.recordImpression(format = context.adType)
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { ttfaMs ->
            metricsTelemetryTracker.track(
                TelemetryMetric.TimeToFirstAd(ttfaMs = ttfaMs)
            )
        }
        eventTelemetryTracker.trackImpression(
            auction = auctionContext(),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            creativeId = resolveCreativeId(bundle),
            realizedRevenueUsd = resolveRealizedRevenueUsd(bundle),
        )

        // Realized-price capture runs last, so its early returns skip only the store, never the
        // telemetry sent above.
        if (realizedPriceFeed != null && context.capturesGoogleRealizedPrice && bundle != null) {
            val auId = bundle.getString("adUnitId")?.takeIf { it.isNotBlank() } ?: return
            // Bundle.getLong yields 0 for a missing key, so the key must be present.
            if (!bundle.containsKey("valueMicros")) return

            val cur = bundle.getString("currencyCode")
            // A missing or blank currency is taken as USD; any other code, in any letter case,
            // stops the capture.
            if (!cur.isNullOrBlank() && !cur.equals("USD", ignoreCase = true)) return

            val valueMicros = bundle.getLong("valueMicros")
            // Example: valueMicros 2500 gives 2500 / 1000 = 2.5 CPM; zero or negative values give
            // null and nothing is stored.
            val priceUsd: Double? = (valueMicros / MICROS_PER_CPM).takeIf { it.isFinite() && it > 0.0 }
            if (priceUsd == null) return

            realizedPriceFeed.storeRealized(
                adUnitId = auId,
                cpm = priceUsd,
                precision = bundle.toPrecisionToken(),
            )
        }
    }

    /**
     * The only report that carries bid and seat IDs; it goes to metrics telemetry alone.
     */
    fun trackImpressionBeforeLoad(bidId: String? = null, seatId: String? = null) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterImpressionBeforeLoad(
                auction = auctionContext(bidId, seatId),
                auctionPayload = context.auctionPayload,
                bidPayload = context.bidPayload,
            ),
        )
    }

    fun trackClick(placement: String? = null, customData: String? = null, bundle: Bundle? = null) {
        // Counts are kept per auction ID by the session tracker, so repeat clicks on one ad send
        // rising numbers.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(context.auction.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auctionContext(),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            clickCount = clickCount,
            creativeId = resolveCreativeId(bundle),
        )
    }

    fun trackError(error: CloudXError) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auctionContext(),
                auctionPayload = context.auctionPayload,
                bidPayload = context.bidPayload,
                error = error.toTelemetryError(),
            )
        )
        // Details hold the cause's stack trace, or null when the error has no cause.
        eventTelemetryTracker.trackError(
            message = error.message,
            details = error.cause?.stackTraceToString(),
        )
    }

    /**
     * Emit [TelemetryMetric.AdapterDestroyed] at most once per tracker instance.
     */
    fun trackDestroyed(reason: String) {
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auction = auctionContext(),
                auctionPayload = context.auctionPayload,
                bidPayload = context.bidPayload,
                reason = reason,
            ),
        )
    }

    fun trackReward(
        reward: CloudXReward,
        placement: String? = null,
        customData: String? = null,
        bundle: Bundle? = null,
    ) {
        eventTelemetryTracker.trackReward(
            auction = auctionContext(),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = resolveCreativeId(bundle),
        )
    }

    private companion object {
        /** Microdollars → USD/CPM conversion divisor. Used for Google ILRD valueMicros normalization. */
        private const val MICROS_PER_CPM = 1000.0
    }
}
