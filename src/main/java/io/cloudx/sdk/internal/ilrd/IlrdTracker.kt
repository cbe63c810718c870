package io.cloudx.sdk.internal.ilrd

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.AppLovinAuctionPlacement
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches auction results for revenue attribution and forwards ILRD-provider
 * revenue events to [EventTelemetryTracker.trackAdRevenue].
 *
 * ## No-Fill Cache
 *
 * The cache stores only the **most recent no-fill** auction per [AdType].
 * Cleared on the next fill for that [AdType].
 *
 * ## Post Bid Cache
 *
 * The cache stores only the **most recent post-bid fill** per [AdType], with
 * its CloudX ad-unit id and a store timestamp.
 *
 * When a provider revenue event arrives and a cached post-bid fill exists
 * (by [AdType]) within [POST_BID_TTL_MS], the event is attributed to that
 * auction's payload. The fill is consumed (single use).
 *
 * Invalidation: a CloudX impression for the same [AdType] and ad-unit id
 * removes the cached fill.
 *
 * ## Event Processing
 *
 * Coordinates CloudX ([CloudXAdRevenueListener]) and provider
 * ([IlrdService.events]) revenue:
 * - AppLovin events for a known AppLovin auction placement get no auction attached.
 * - Each remaining event gets a post-bid fill match attempted first, falling back
 *   to the most recent no-fill.
 */
class IlrdTracker internal constructor(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    auctionResults: SharedFlow<AuctionResult>,
    private val publisherReportedIlrd: PublisherReportedIlrd,
    private val appLovinAuctionPlacements: Set<AppLovinAuctionPlacement> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    companion object {
        private const val TAG = "IlrdTracker"

        /**
         * How long a cached post-bid fill remains eligible to be matched
         * by an incoming provider revenue event.
         */
        private const val POST_BID_TTL_MS: Long = 5 * 60 * 1000L
    }

    private val logger = CXLogger.forComponent(TAG)

    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()
    private val postBidFills = ConcurrentHashMap<AdType, PostBidFill>()

    private val cloudXImpressionListener = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            onCloudXImpression(cloudXAd)
        }
    }

    init {
        scope.launch {
            // Starting undispatched runs the collector up to its first suspension before
            // subscribe() is called, so collection is already active when the subscription begins.
            val listenerJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                ilrdService.events.collect { sendEvent(it) }
            }

            when (val result = ilrdService.subscribe()) {
                is CXResult.Success -> Unit
                is CXResult.Failure -> {
                    // Without a subscription the collector would only idle, so it is cancelled.
                    listenerJob.cancel()
                    logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
                }
            }
        }
        auctionResults.onEach(::onAuctionResult).launchIn(scope)
        // Registered once per tracker. stop() must unregister the same listener instance.
        AdRevenueDispatcher.register(cloudXImpressionListener)
    }

    private fun onAuctionResult(result: AuctionResult) {
        if (!result.filled) {
            logger.d("Caching no-fill auction: $result")
            // Overwrites any earlier no-fill, so only the latest per ad type is kept.
            noFillAuctions[result.adType] = result

        } else {
            // Clear any stale no-fill for this adType so it doesn't match
            // unrelated revenue.
            noFillAuctions.remove(result.adType)

            // Post Bid: cache the fill as the most recent post-bid
            // auction per adType for later attribution by a provider revenue event.
            if (result.postBid && !result.auctionPayload.isNullOrBlank()) {
                // Fills with a blank payload are not cached because they would carry nothing to
                // attribute. The no-fill entry is still cleared above.
                cachePostBidFill(result)
            }
        }
    }

    private fun cachePostBidFill(result: AuctionResult) {
        postBidFills[result.adType] = PostBidFill(
            auctionId = result.auctionId,
            cloudXAdUnitId = result.adUnitId,
            auctionPayload = result.auctionPayload.orEmpty(),
            storedAtMs = timeProvider.currentTime(),
        )
        logger.d("Post Bid: cached fill (adType=${result.adType}, adUnitId=${result.adUnitId})")
    }

    @VisibleForTesting
    internal fun onCloudXImpression(cloudXAd: CloudXAd) {
        // A CloudX impression on the cached fill's ad unit invalidates the fill.
        val adType = cloudXAd.adFormat.toAdTypeOrNull() ?: return
        val fill = postBidFills[adType] ?: return
        // Removes only if this exact fill is still cached, so a newer fill stored in the meantime
        // is left in place.
        if (fill.cloudXAdUnitId == cloudXAd.adUnitId && postBidFills.remove(adType, fill)) {
            logger.d("Post Bid: invalidated by CloudX impression (adUnitId=${cloudXAd.adUnitId})")
        }
    }

    /**
     * Release resources: unsubscribe, cancel collectors, unregister listener,
     * clear the post-bid cache.
     */
    fun stop() {
        ilrdService.unsubscribe()
        // Cancelling only the children leaves the scope's own job active. All collectors started
        // in init end here.
        scope.coroutineContext.cancelChildren()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        postBidFills.clear()
    }

    /**
     * Public entry point for publisher-reported revenue.
     */
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // Blank platforms are rejected here and return false without reaching the
        // publisher-reported provider.
        if (data.platform.name.isBlank()) {
            logger.w("reportRevenueData: blank platform, dropping")
            return false
        }

        return publisherReportedIlrd.report(data)
    }

    // region Event processing

    /**
     * Post Bid: cached fill for an [AdType]. Matched
     * (and consumed) by the next provider revenue event of the same adType
     * within [POST_BID_TTL_MS].
     */
    private data class PostBidFill(
        val auctionId: String,
        val cloudXAdUnitId: String,
        val auctionPayload: String,
        val storedAtMs: Long,
    )

    /**
     * Each event runs in its own coroutine, so the collector is not held up by telemetry.
     * Processing order across events therefore depends on the scope's dispatcher.
     */
    private fun sendEvent(event: IlrdProviderEvent) = scope.launch {
        val isAppLovinAuctionEvent = isAppLovinAuctionEvent(event)
        val postBidFill = if (isAppLovinAuctionEvent) {
            null
        } else {
            popPostBidFill(event)
        }
        // Post Bid: attribute by cached auction if one matches
        // (single use), otherwise fall back to the most recent no-fill.
        val noFill = if (isAppLovinAuctionEvent || postBidFill != null) {
            null
        } else {
            popAuctionResult(event.adFormat)
        }
        val auctionPayload = postBidFill?.auctionPayload
            ?: noFill?.auctionPayload
        // Auction id of the attributed auction, for logging
        val auctionId = postBidFill?.auctionId ?: noFill?.auctionId

        logger.d("adRevenue event: $event (auction=$auctionId)")

        eventTelemetryTracker.trackAdRevenue(event.toAdRevenueJson(), auctionPayload)
    }

    /** Whether the event is AppLovin revenue for a known AppLovin auction placement. */
    private fun isAppLovinAuctionEvent(event: IlrdProviderEvent): Boolean {
        if (event.platform != "AppLovin") return false

        val adFormat = event.adFormat ?: return false
        // A null, empty or whitespace-only ad unit id never matches a placement. Surrounding
        // whitespace is trimmed before lookup.
        val adUnitId = event.adUnitId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return false

        return AppLovinAuctionPlacement(adFormat, adUnitId) in appLovinAuctionPlacements
    }

    /**
     * Post Bid: consume the cached fill for the
     * event's [AdType], if present and within [POST_BID_TTL_MS].
     * Expired entries are removed and treated as a miss.
     */
    private fun popPostBidFill(event: IlrdProviderEvent): PostBidFill? {
        // An event without a parsed ad type cannot be matched to any cached fill.
        val adType = event.adFormat ?: return null
        val fill = postBidFills[adType] ?: return null

        // The TTL is 300000 ms. A fill stored at 1000 still matches at 301000 (difference equals
        // the TTL, not greater) and expires at 301001.
        if (timeProvider.currentTime() - fill.storedAtMs > POST_BID_TTL_MS) {
            // A conditional remove, so a fresh fill that replaced the expired one is not
            // discarded.
            postBidFills.remove(adType, fill)
            logger.d("Post Bid: no match (expired)")
            return null
        }

        // The conditional remove lets only one concurrent event claim a fill. Any other event
        // racing on the same entry gets null here and falls back to the no-fill cache.
        if (!postBidFills.remove(adType, fill)) {
            logger.d("Post Bid: no match (replaced concurrently)")
            return null
        }

        logger.d("Post Bid: matched impression (auction attached, revenue=${event.revenue})")
        return fill
    }

    /** Consume the most recent no-fill for the given [AdType]. */
    private fun popAuctionResult(adFormat: AdType?): AuctionResult? {
        // A null format has no cache key, so nothing is consumed.
        val key = adFormat ?: return null
        return noFillAuctions.remove(key)
    }

    // endregion

    // region Serialization

    /**
     * Build the JSON payload for analytics — uses the raw provider `adFormat`
     * string. Optional fields are omitted when null.
     */
    private fun IlrdProviderEvent.toAdRevenueJson(): JSONObject = JSONObject().apply {
        put("platform", platform)
        revenue?.let { put("revenue", it.toDouble()) }
        currencyCode?.let { put("currencyCode", it) }
        precision?.let { put("precision", it) }
        countryCode?.let { put("countryCode", it) }
        networkName?.let { put("networkName", it) }
        adUnitId?.let { put("adUnitId", it) }
        thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
        // Sends the provider's original format string rather than the parsed AdType.
        rawAdFormat?.let { put("adFormat", it) }
        creativeId?.let { put("creativeId", it) }
        networkPlacement?.let { put("networkPlacement", it) }
        userSegment?.let { put("userSegment", it) }
    }

    // endregion
}
