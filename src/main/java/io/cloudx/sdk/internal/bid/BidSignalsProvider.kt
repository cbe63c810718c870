/*
 * Builds the JSON body of a bid request and reports which bid-token slots were emptied while
 * building it. createBidRequestPayload runs on the IO context and reads session metrics and the
 * SDK block. It then builds a session block from those metrics and the global key-value state, and
 * a load block describing the ad unit together with optional Nefta state, publisher extras,
 * per-adapter bidder signals, reachability evidence, adapter metadata and realized prices. Slots
 * that adapter signal collection reports as emptied flow back through a mutable set into the
 * returned payload.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.toJsonObject
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

import org.json.JSONArray
import org.json.JSONObject

/**
 * Optional stores default to null, and a null store makes its block disappear from the load JSON
 * rather than appear empty.
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayloadToken: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val realizedPriceStore: RealizedPriceStore? = null,
    private val bidderReachabilityStore: BidderReachabilityStore? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
) {
    /**
     * Steps run in a fixed order: advertising id, metrics, SDK block, session block, then load
     * block. buildLoadBlock fills refilledSlots as a side effect, and toSet copies it into the
     * result.
     */
    suspend fun createBidRequestPayload(
        auctionId: String,
        adUnitId: String,
        type: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
        neftaService: CXNeftaService? = null,
        arbiterEnabled: Boolean = false,
        orchestrationId: String? = null,
    ): BidRequestPayload = withIOContext {
        // Touch the device info and advertising id before building the payload.
        deviceInfoProvider.deviceInfo
        val advertisingId = advertisingIdProvider.getAdvertisingId()

        val metrics = sessionMetricsTracker.metrics
        val sdkBlock = sdkBlockProvider.create()

        val sdkJson = sdkBlock.toJson()
        val sessionJson = buildSessionBlock(metrics)
        // Filled inside buildLoadBlock with the slots that collectBidderSignals reports as
        // emptied; it starts empty for every request.
        val refilledSlots = mutableSetOf<BidTokenRefillTarget>()
        val loadJson = buildLoadBlock(
            adUnitId = adUnitId,
            type = type,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
            refilledSlots = refilledSlots,
        )

        // The body has exactly five top-level keys, and the config token is sent exactly as it was
        // passed to the constructor.
        val payloadJson = JSONObject().apply {
            put("id", auctionId)
            put("configPayload", configPayloadToken)
            put("sdk", sdkJson)
            put("session", sessionJson)
            put("load", loadJson)
        }

        return@withIOContext BidRequestPayload(
            bodyJson = payloadJson.toString(),
            emptiedTokenSlots = refilledSlots.toSet(),
        )
    }

    /**
     * Formats with a zero count are left out, so 3 banners and nothing else gives depthByFormat
     * {"banner":3}. depthTotal is read from totalImpressionCount rather than summed from these
     * entries.
     */
    private fun buildSessionBlock(metrics: SessionMetrics): JSONObject = JSONObject().apply {
        val depthByFormat = JSONObject().apply {
            if (metrics.bannerImpressionCount > 0) put("banner", metrics.bannerImpressionCount.toInt())
            if (metrics.mrecImpressionCount > 0) put("mrec", metrics.mrecImpressionCount.toInt())
            if (metrics.interstitialImpressionCount > 0) put("interstitial", metrics.interstitialImpressionCount.toInt())
            if (metrics.appOpenImpressionCount > 0) put("app_open", metrics.appOpenImpressionCount.toInt())
            if (metrics.rewardedImpressionCount > 0) put("rewarded", metrics.rewardedImpressionCount.toInt())
            if (metrics.nativeImpressionCount > 0) put("native", metrics.nativeImpressionCount.toInt())
        }
        put("depthByFormat", depthByFormat)
        put("depthTotal", metrics.totalImpressionCount.toInt())
        put("durationSeconds", metrics.durationSeconds)

        val hashedUserId = SdkKeyValueState.hashedUserId
        // toMap copies the global maps, so JSONObject is built from a snapshot rather than the
        // live state.
        val userKeyValues = SdkKeyValueState.userKeyValues.toMap()
        val appKeyValues = SdkKeyValueState.appKeyValues.toMap()
        val hasHashedUserId = hashedUserId?.isNotBlank() == true
        // The user object appears only if there is a non-blank hashed id or at least one user
        // key-value. A blank id such as "  " is dropped, which can leave a user object holding
        // only keyValues.
        if (hasHashedUserId || userKeyValues.isNotEmpty()) {
            put(
                "user",
                JSONObject().apply {
                    hashedUserId?.takeIf { it.isNotBlank() }?.let { put("hashedUserId", it) }
                    if (userKeyValues.isNotEmpty()) {
                        put("keyValues", JSONObject(userKeyValues))
                    }
                },
            )
        }
        // App key-values sit at session level, beside user rather than inside it, and are omitted
        // when empty.
        if (appKeyValues.isNotEmpty()) {
            put("appKeyValues", JSONObject(appKeyValues))
        }
    }

    /**
     * Builds load from fixed ad-unit fields first, then appends optional sections. Each optional
     * section is added only when its collector yields something non-empty, and emptied token slots
     * are added to refilledSlots.
     */
    private suspend fun buildLoadBlock(
        adUnitId: String,
        type: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        neftaService: CXNeftaService?,
        arbiterEnabled: Boolean,
        orchestrationId: String?,
        refilledSlots: MutableSet<BidTokenRefillTarget>,
    ): JSONObject {
        val format = type.toV2Format()
        val loadJson = JSONObject().apply {
            put("adUnitId", adUnitId)
            put("format", format)
            // A blank orchestration id is treated like null and omitted; arbiterEnabled is written
            // only when true.
            orchestrationId?.takeIf { it.isNotBlank() }?.let { put("orchestrationId", it) }
            if (arbiterEnabled) {
                put("arbiterEnabled", true)
            }

            // Only AdView types (banner and MREC) carry a size, so only they send w and h.
            if (type is AdType.AdView) {
                put("w", type.size.w)
                put("h", type.size.h)
            }

            // Native requests always ask for the fixed medium template.
            if (format == "native") {
                put(
                    "nativeRequirements",
                    JSONObject().apply {
                        put("template", "medium")
                    },
                )
            }
        }

        // Called once per payload when a service is given, so building a request advances the
        // service's state even if the request is never sent.
        neftaService?.incrementAndSnapshotState()?.let { neftaState ->
            loadJson.put(
                "nefta",
                JSONObject().apply {
                    put("nuid", neftaState.nuid)
                    put("session_id", neftaState.sessionId)
                    put("ad_opportunity_id", neftaState.adOpportunityId)
                    put("session_start_time", neftaState.sessionStartTime)
                },
            )
        }

        // The provider is invoked once; null values are filtered out first, which is why the
        // non-null assertion cannot fail. localExtraParameters is set only when the conversion
        // returns non-null.
        toPubBidRequestExtrasJson(pubBidRequestExtrasProvider().filterValues { it != null }.mapValues { it.value!! })?.let { loadJson.put("localExtraParameters", it) }

        // first is the per-adapter signals object and second the emptied slots; the slots are
        // recorded even when the signals object is empty and not sent.
        val collectedBidderSignals = collectBidderSignals(adUnitId, type)
        refilledSlots.addAll(collectedBidderSignals.second)
        collectedBidderSignals.first
            .takeIf { it.length() > 0 }
            ?.let { loadJson.put("bidderSignals", it) }

        collectBidderReachability()?.let { loadJson.put("bidderReachability", it) }

        val adapterMetadata = collectAdapterMetadata()
        // An empty adapter list is omitted instead of sent as [].
        if (adapterMetadata.length() > 0) {
            loadJson.put("adapters", adapterMetadata)
        }

        collectGoogleWaterfallFills()?.let { loadJson.put("googleWaterfall", it) }

        return loadJson
    }

    /**
     * Last realized price per ad unit from the realized-price store, or null when
     * the store is absent or empty.
     */
    private fun collectGoogleWaterfallFills(): JSONObject? {
        // A null store and an empty store both give no entries, so googleWaterfall is omitted in
        // either case.
        val entries = realizedPriceStore?.entries().orEmpty()
        if (entries.isEmpty()) return null
        val fills = JSONArray()
        for ((adUnitId, realizedPrice) in entries) {
            fills.put(
                JSONObject().apply {
                    put("adUnitId", adUnitId)
                    put("lastRealizedEcpm", realizedPrice.cpm)
                    put("lastRealizedPrecision", realizedPrice.precision)
                },
            )
        }
        return JSONObject().apply { put("fills", fills) }
    }

    /**
     * Per-network host-reachability evidence as wire JSON, or null when no store
     * is present or no network has evidence.
     */
    private fun collectBidderReachability(): JSONObject? {
        // The elvis covers both a missing store and a read() that returns null.
        val reading = bidderReachabilityStore?.read() ?: return null
        if (reading.evidence.isEmpty()) return null
        val evidenceJson = JSONObject()
        for ((adNetwork, layers) in reading.evidence) {
            // Networks without layers are skipped; if every network is skipped, the takeIf below
            // returns null and the key is omitted.
            if (layers.isEmpty()) continue
            val array = JSONArray()
            for (layer in layers) {
                array.put(
                    JSONObject().apply {
                        put("host", layer.host)
                        put("systemOutcome", layer.systemOutcome.wireValue)
                        layer.systemClass?.let { put("systemClass", it.wireValue) }
                        layer.systemFailureReason?.let { put("systemFailureReason", it.wireValue) }
                        put("systemElapsedMs", layer.systemElapsedMs)
                        put("upstreamOutcome", layer.upstreamOutcome.wireValue)
                        layer.upstreamClass?.let { put("upstreamClass", it.wireValue) }
                        layer.upstreamFailureReason?.let { put("upstreamFailureReason", it.wireValue) }
                        put("upstreamElapsedMs", layer.upstreamElapsedMs)
                        layer.addressesOverlap?.let { put("addressesOverlap", it) }
                        put("elapsedMs", layer.elapsedMs)
                        // ageMs belongs to the whole reading, so every layer of every network
                        // repeats the same value.
                        put("ageMs", reading.ageMs)
                        put("probeGeneration", layer.probeGeneration)
                    },
                )
            }
            evidenceJson.put(adNetwork.toBidRequestString(), array)
        }
        return evidenceJson.takeIf { it.length() > 0 }
    }

    /**
     * The when is exhaustive over the six ad types, and its strings match the keys used in
     * depthByFormat.
     */
    private fun AdType.toV2Format(): String = when (this) {
        AdType.AdView.Banner -> "banner"
        AdType.AdView.MREC -> "mrec"
        AdType.Interstitial -> "interstitial"
        AdType.AppOpen -> "app_open"
        AdType.Rewarded -> "rewarded"
        AdType.Native -> "native"
    }

    private suspend fun collectBidderSignals(
        adUnitId: String,
        type: AdType,
    ): Pair<JSONObject, Set<BidTokenRefillTarget>> {
        // A null collection means no adapter contributed, giving an empty object and no emptied
        // slots.
        val refillCollection = adapterBidRequestExtrasCollector.collect(adUnitId, type.toCloudXAdFormat())
            ?: return JSONObject() to emptySet()
        val json = JSONObject().apply {
            refillCollection.extras.forEach { (adapterKey, extras) ->
                val adapterSignals = extras.toJsonObject()
                // Adapters whose extras convert to an empty object are left out of the JSON, but
                // their emptied slots are still returned.
                if (adapterSignals.length() > 0) {
                    put(adapterKey.toBidRequestString(), adapterSignals)
                }
            }
        }
        return json to refillCollection.emptiedSlots
    }

    /**
     * Adapter metadata for {@code load.adapters[]}, in resolver order.
     */
    private fun collectAdapterMetadata(): JSONArray = JSONArray().apply {
        // Adds one JSON object per resolved entry, keeping the resolver's order.
        adapterMetadataResolver.resolve().forEach { entry ->
            put(entry.toJsonObject())
        }
    }
}
