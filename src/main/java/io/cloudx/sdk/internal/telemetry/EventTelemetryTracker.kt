/*
 * Builds JSON telemetry payloads for SDK lifecycle and ad-auction events, posts them on a
 * coroutine scope, and persists failed sends so they can be sent again later. Every public track
 * method ends in postAsync. That method stamps a header with the trusted time captured at call
 * time and adds the sdk block and config payload. It then lets the caller's block add event fields
 * and hands the result to sendAndPersistOnFailure. Auction events pass first through
 * postAuctionEvent, which suppresses repeats of event types listed in oncePerAuctionEvents for the
 * same auction id. Dedup keys and stored bid outcomes share one lock, and retryPendingEvents
 * drains the pending store and resends events grouped by endpoint URL.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    /** Per-auction deduplication; empty set means all events fire (no dedup). */
    private val oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker")
) {

    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    /**
     * Equality covers both fields, so the same event type in two different auctions counts as two
     * distinct keys.
     */
    private data class AuctionEventKey(val auctionId: String, val eventType: String)

    /**
     * Synchronized on itself, and this same lock also guards auctionBidOutcomes. Entries stay
     * until clearAuctionDedup removes them for their auction.
     */
    private val sentAuctionEvents = mutableSetOf<AuctionEventKey>()

    // integrationPayload fields that collide with fields the tracker always writes.
    // Caller-supplied values for these keys are dropped with a warning (the tracker's own wins).
    private val reservedIntegrationKeys = setOf("header", "sdk", "configTelemetryPayload", "source", "event")

    // Per-auction bid outcomes. Keyed by auctionId; cleared on impression / clearAuctionDedup.
    private val auctionBidOutcomes = mutableMapOf<String, List<TelemetryBidOutcome>>()

    // POST the payload; on a non-retryable client error drop it, otherwise persist it
    // for the next [retryPendingEvents] pass.
    private suspend fun sendAndPersistOnFailure(
        url: String,
        events: List<JSONObject>,
        pending: List<PendingTelemetryEvent>
    ) {
        // Any result other than Failure counts as delivered; nothing is stored.
        val sendResult = api.post(url, events)
        if (sendResult !is CXResult.Failure) return
        if (sendResult.error.code.isNonRetryableClientError()) {
            logger.w("Discarding ${pending.size} telemetry events after client error")
        } else {
            logger.d("Persisting ${pending.size} failed telemetry events for retry")
            // Each event is appended individually with its own endpoint URL, so retryPendingEvents
            // can regroup them later.
            pending.forEach { pendingEventStore.append(it) }
        }
    }

    // Stores the bid outcomes of an auction for attachment to its impression event.
    fun setBidOutcomes(auctionId: String, outcomes: List<TelemetryBidOutcome>) {
        synchronized(sentAuctionEvents) {
            // toList stores a new list, so later changes to the caller's list do not alter it. A
            // second call for the same auction replaces the earlier outcomes.
            auctionBidOutcomes[auctionId] = outcomes.toList()
        }
    }

    // Clears the dedup state of an auction so its events can fire again.
    // Also clears any stored bid outcomes of that auction.
    fun clearAuctionDedup(auctionId: String) {
        synchronized(sentAuctionEvents) {
            // Removes every event type recorded for this auction, not just one.
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
            auctionBidOutcomes.remove(auctionId)
        }
    }

    fun trackInit() {
        // No event-specific fields and no dedup, so the payload holds only the header, sdk block
        // and config payload.
        postAsync(endpoints.init) {}
    }

    fun trackBidRequest(
        auction: TelemetryAuctionContext,
        auctionPayload: String = ""
    ) {
        // The event type string is what oncePerAuctionEvents is matched against, so it must equal
        // the entries configured there exactly.
        postAuctionEvent(endpoints.bidReq, "bidReq", auction) { payload ->
            payload.put("auction", auction.toJson())
            // An empty payload, which is the default, omits the field entirely rather than sending
            // an empty string.
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
        }
    }

    fun trackLoadSuccess(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
    ) {
        postAuctionEvent(endpoints.loadSuccess, "loadSuccess", auction) { payload ->
            payload.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                payload.put("bidTelemetryPayload", bidPayload)
            }
        }
    }

    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        error: CloudXError? = null,
    ) {
        postAuctionEvent(endpoints.loss, "loss", auction) { payload ->
            payload.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                payload.put("bidTelemetryPayload", bidPayload)
            }
            // The loss reason is always written, while the error code and message are added only
            // when an error is passed.
            payload.put("lossReason", lossReason.code)
            error?.let {
                payload.put("errorCode", it.code.code)
                payload.put("errorMessage", it.message)
            }
        }
    }

    fun trackOrchestratorSelection(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        error: CloudXError? = null,
    ) {
        // No once-per-auction dedup.
        postAsync(endpoints.orchestratorSelection) { payload ->
            payload.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
            if (error != null) {
                payload.put("errorCode", error.code.code)
                payload.put("errorMessage", error.message)
            }
        }
    }

    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
    ) {
        // The outcomes are removed before postAuctionEvent runs its dedup check, so a suppressed
        // duplicate impression still consumes and discards them.
        val collectedOutcomes: List<TelemetryBidOutcome>?
        synchronized(sentAuctionEvents) {
            // Take the stored outcomes of this auction; they are attached to this impression only.
            collectedOutcomes = auctionBidOutcomes.remove(auction.auctionId)
        }
        postAuctionEvent(endpoints.impression, "impression", auction) { payload ->
            payload.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                payload.put("bidTelemetryPayload", bidPayload)
            }
            // Adds a "bid" object only when at least one of these values is present.
            putClientBidFields(payload, creativeId, realizedRevenueUsd, revenuePrecision)

            // bidOutcomes: only attach when, after dropping outcomes without a bid payload,
            // exactly one SERVED outcome remains; otherwise the field is omitted.
            val attachedOutcomes = collectedOutcomes
                ?.filter { it.bidPayload.isNotEmpty() }
                ?.takeIf { it.count { o -> o.outcome == TelemetryBidOutcome.Outcome.SERVED } == 1 }
            // Example: if one SERVED outcome and one other outcome have payloads and a third
            // outcome has an empty payload, the third is dropped and two entries are attached.
            // With zero or two SERVED outcomes left, the field is omitted.
            if (attachedOutcomes != null) {
                val arr = JSONArray()
                attachedOutcomes.forEach { outcome ->
                    arr.put(
                        JSONObject()
                            .put("bidTelemetryPayload", outcome.bidPayload)
                            .put("outcome", outcome.outcome.wire)
                    )
                }
                payload.put("bidOutcomes", arr)
            }
        }
    }

    fun trackClick(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        clickCount: Int,
        creativeId: String? = null,
    ) {
        postAuctionEvent(endpoints.click, "click", auction) { payload ->
            payload.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                payload.put("bidTelemetryPayload", bidPayload)
            }
            // The click count is sent as given, with no range check.
            payload.put("clickCount", clickCount)
            putClientBidFields(payload, creativeId)
        }
    }

    fun trackReward(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        rewardAmount: Int,
        rewardLabel: String,
        creativeId: String? = null,
    ) {
        postAuctionEvent(endpoints.reward, "reward", auction) { payload ->
            payload.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                payload.put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                payload.put("bidTelemetryPayload", bidPayload)
            }
            payload.put("rewardAmount", rewardAmount)
            payload.put("rewardLabel", rewardLabel)
            putClientBidFields(payload, creativeId)
        }
    }

    fun trackError(message: String, details: String?) {
        postAsync(endpoints.error) { payload ->
            payload.put("message", message)
            // The message is always sent, but null or blank details are omitted.
            if (!details.isNullOrBlank()) {
                payload.put("details", details)
            }
        }
    }

    fun trackAdRevenue(
        adRevenue: JSONObject,
        auctionTelemetryPayload: String? = null,
    ) {
        postAsync(endpoints.adRevenue) { payload ->
            payload.put("adRevenue", adRevenue)
            // Null or empty values are omitted, while a whitespace-only string is still sent.
            if (!auctionTelemetryPayload.isNullOrEmpty()) {
                payload.put("auctionTelemetryPayload", auctionTelemetryPayload)
            }
        }
    }

    fun trackIntegrationEvent(source: String, event: String, payloadJson: String) {
        // Every integration event goes to this one endpoint, whatever its source.
        postAsync(endpoints.gamAuctionResult) { payload ->
            payload.put("source", source)
            payload.put("event", event)
            // Malformed JSON yields null, so only source and event are sent.
            val integrationJson = runCatching { JSONObject(payloadJson) }.getOrNull()
            integrationJson?.keys()?.forEach { key ->
                if (key !in reservedIntegrationKeys && !payload.has(key)) {
                    payload.put(key, integrationJson.get(key))
                } else {
                    logger.w("Dropping reserved key '$key' from integration payload")
                }
            }
        }
    }

    fun retryPendingEvents() {
        scope.launch {
            // The store is emptied before sending, and only events whose post fails are appended
            // back.
            val pending = pendingEventStore.readAllAndClear()
            if (pending.isEmpty()) return@launch

            logger.d("Retrying ${pending.size} pending telemetry events")

            pending.groupBy { it.endpointUrl }.forEach { (endpointUrl, events) ->
                val eventJson = events.mapNotNull { event ->
                    runCatching { JSONObject(event.event) }.getOrNull()
                }
                sendAndPersistOnFailure(endpointUrl, eventJson, events)
            }
        }
    }

    private fun postAuctionEvent(
        url: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        block: (JSONObject) -> Unit
    ) {
        // Event types not in the set skip dedup entirely, so an empty set lets every event
        // through.
        if (eventType in oncePerAuctionEvents) {
            val key = AuctionEventKey(auction.auctionId, eventType)
            // add returns false when the key exists. Checking and inserting under one lock means
            // two concurrent calls for the same key cannot both send.
            val alreadySent = synchronized(sentAuctionEvents) { !sentAuctionEvents.add(key) }
            if (alreadySent) {
                logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                return
            }
        }
        postAsync(url, block)
    }

    private fun postAsync(url: String?, block: (JSONObject) -> Unit) {
        // A null endpoint returns before reading the clock or launching, so that event is silently
        // skipped.
        val validUrl = url ?: return
        // Capture trustedNow synchronously, before scope.launch, so retried events use the trusted time
        // from when the event occurred rather than when the retry happens.
        val clientTimestamp = trustedClock.now()
        scope.launch {
            val payload = JSONObject()
            payload.put("header", newTelemetryHeader(clientTrustedTimestamp = clientTimestamp))
            // The sdk block is created fresh for each event inside the coroutine.
            payload.put("sdk", sdkBlockProvider.create().toJson())
            if (configPayload.isNotEmpty()) {
                payload.put("configTelemetryPayload", configPayload)
            }
            // The block runs after the standard fields, and JSONObject.put replaces existing keys,
            // so the block could overwrite them. trackIntegrationEvent filters its keys to prevent
            // this.
            block(payload)
            // The pending record is the full serialized payload. A retry therefore resends
            // identical JSON, including the original header timestamp.
            sendAndPersistOnFailure(validUrl, listOf(payload), listOf(PendingTelemetryEvent(validUrl, payload.toString())))
        }
    }

    private fun putClientBidFields(
        payload: JSONObject,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
    ) {
        val bid = JSONObject()
        if (!creativeId.isNullOrBlank()) bid.put("creativeId", creativeId)
        realizedRevenueUsd?.let { bid.put("realizedRevenueUsd", it) }
        if (!revenuePrecision.isNullOrBlank()) bid.put("revenuePrecision", revenuePrecision)
        // An empty object is never attached. A revenue of 0.0 still counts, since only null is
        // skipped.
        if (bid.length() > 0) payload.put("bid", bid)
    }
}
