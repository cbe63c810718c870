/*
 * Turns mediated ad lifecycle callbacks into session counters, metrics and event telemetry. Each
 * public method starts from the fixed attempt context and the per-event data. Impressions, clicks
 * and rewards are then sent to the event tracker with empty auction and bid payloads. Impressions
 * and clicks update the session metrics tracker first. Errors go both to the metrics tracker and
 * to the event tracker.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Sends telemetry for one mediated ad attempt. Load errors use the attempt context as given, while
 * display-time events take the network from the lifecycle data.
 */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) {
    /**
     * copy replaces the network name with the data's value, null included. A null here clears
     * whatever the attempt context held.
     */
    private fun auction(data: MediatorAdLifecycleData) = attemptContext.copy(
        networkName = data.networkName,
    )

    /**
     * Counts the impression in session metrics before sending the event. A time-to-first-ad metric
     * is sent only when maybeRecordFirstImpression returns a value, converted to Long.
     */
    fun trackImpression(data: MediatorAdLifecycleData) {
        sessionMetricsTracker.recordImpression(adType)
        sessionMetricsTracker.maybeRecordFirstImpression()?.toLong()?.let { timeToFirstAd ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(timeToFirstAd))
        }
        // Auction and bid payloads are sent as empty strings for mediated events.
        eventTelemetryTracker.trackImpression(
            auction(data),
            auctionPayload = "",
            bidPayload = "",
            creativeId = data.creativeId,
            realizedRevenueUsd = data.revenueUsd,
            revenuePrecision = data.revenuePrecision,
        )
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // The click count is keyed by the attempt context's auction id, not by the lifecycle data,
        // and the returned count travels with the click event.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        eventTelemetryTracker.trackClick(
            auction(data),
            auctionPayload = "",
            bidPayload = "",
            clickCount = clickCount,
            creativeId = data.creativeId,
        )
    }

    /**
     * Amount and label come from the reward, while network name and creative id come from the
     * lifecycle data.
     */
    fun trackReward(reward: CloudXReward, data: MediatorAdLifecycleData) {
        eventTelemetryTracker.trackReward(
            auction(data),
            auctionPayload = "",
            bidPayload = "",
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = data.creativeId,
        )
    }

    /**
     * Load errors report the attempt context unchanged. Display errors first overwrite its network
     * name with data.networkName, even when that is null.
     */
    fun trackLoadError(error: CloudXError) = trackError(error, attemptContext)

    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) =
        trackError(error, auction(data))

    private fun trackError(error: CloudXError, context: TelemetryAuctionContext) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                context,
                error = error.toTelemetryError(),
            )
        )
        // The event carries the error message and, only when the error has a cause, that cause's
        // stack trace; otherwise null.
        eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
    }
}
