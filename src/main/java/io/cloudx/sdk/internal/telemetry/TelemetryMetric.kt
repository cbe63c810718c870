/*
 * Defines each metric sample the SDK records as a subclass that passes a fixed name and key-value
 * pairs to the base class, and turns any sample into the JSON object the metrics tracker queues.
 * Each subclass repeats its own properties as vararg pairs. toJson walks those pairs in order,
 * writing the known telemetry types as nested objects and other values as they are. The data
 * objects have no pairs, so they serialize to their name alone.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import org.json.JSONObject

/**
 * One SDK metric sample; [toJson] gives its wire form: the metric [name] plus its fields
 * (absent ones left out).
 */
internal sealed class TelemetryMetric(val name: String, private vararg val fields: Pair<String, Any?>) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        // Pairs are written in the order the subclass lists them, and JSONObject.put replaces an
        // earlier value under the same key.
        fields.forEach { (key, value) ->
            when (value) {
                // Null values are skipped rather than put, so optional fields are absent instead
                // of JSON null. For example, AdapterInit("x", 120) yields name adapter_init,
                // adapterNetworkName x and durationMs 120 with nothing else.
                null -> Unit
                is TelemetryHttp -> put(key, value.toJson())
                is TelemetryError -> put(key, value.toJson())
                is TelemetryAuctionContext -> put(key, value.toJson())
                is RendererTelemetryContext -> put(key, value.toJson())
                is AdLoadTelemetry -> put(key, value.auction.toJson()).put("auctionPayload", value.auctionPayload)
                else -> put(key, value)
            }
        }
    }

    // --- SDK init, network calls ---
    class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric("sdk_init_request", "http" to http)
    /**
     * The auction context is optional; without it the sample carries only the http block.
     */
    class BidRequest(val http: TelemetryHttp, val auction: TelemetryAuctionContext? = null) :
        TelemetryMetric("bid_request", "http" to http, "auction" to auction)
    class ArbiterRequest(val http: TelemetryHttp) : TelemetryMetric("arbiter_request", "http" to http)

    // --- adapters and mediators ---
    class AdapterDiscoveryFailure(val adapterClass: String, val error: TelemetryError) :
        TelemetryMetric("adapter_discovery_failure", "adapterClass" to adapterClass, "error" to error)

    /**
     * Only adapterNetworkName and durationMs are required. error and the four version fields
     * default to null and are then left out of the JSON.
     */
    class AdapterInit(
        val adapterNetworkName: String,
        val durationMs: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric(
        "adapter_init", "adapterNetworkName" to adapterNetworkName, "durationMs" to durationMs, "error" to error,
        "adapterVersion" to adapterVersion, "networkSdkVersion" to networkSdkVersion,
        "minimumSdkVersion" to minimumSdkVersion, "adapterApiVersion" to adapterApiVersion,
    )

    /**
     * Summary counterpart of AdapterInit: a count and a duration, both always present.
     */
    class AdapterInitAll(val adaptersInited: Int, val durationMs: Long) :
        TelemetryMetric("adapter_init_all", "adaptersInited" to adaptersInited, "durationMs" to durationMs)

    /**
     * Carries the same version fields as AdapterInit but no error or duration; it reports the soft
     * timeout value instead.
     */
    class AdapterInitSoftTimeout(
        val adapterNetworkName: String,
        val softTimeoutMs: Long,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric(
        "adapter_init_soft_timeout", "adapterNetworkName" to adapterNetworkName, "softTimeoutMs" to softTimeoutMs,
        "adapterVersion" to adapterVersion, "networkSdkVersion" to networkSdkVersion,
        "minimumSdkVersion" to minimumSdkVersion, "adapterApiVersion" to adapterApiVersion,
    )

    /**
     * Mirrors AdapterInit for mediators, except that its version keys are sdkVersion and
     * sdkMinVersion rather than networkSdkVersion and minimumSdkVersion.
     */
    class MediatorInit(
        val mediatorName: String,
        val durationMs: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val sdkVersion: String? = null,
        val sdkMinVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric(
        "mediator_init", "mediatorName" to mediatorName, "durationMs" to durationMs, "error" to error,
        "adapterVersion" to adapterVersion, "sdkVersion" to sdkVersion, "sdkMinVersion" to sdkMinVersion,
        "adapterApiVersion" to adapterApiVersion,
    )

    /**
     * Both fields are required, so both always appear in the JSON.
     */
    class MediatorInitAll(val durationMs: Long, val resolvedCount: Int) :
        TelemetryMetric("mediator_init_all", "durationMs" to durationMs, "resolvedCount" to resolvedCount)

    /**
     * Keyed by networkId and carries the same four optional version fields as AdapterInit.
     */
    class BidTokenCollection(
        val networkId: String,
        val durationMs: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric(
        "bid_token_collection", "networkId" to networkId, "durationMs" to durationMs, "error" to error,
        "adapterVersion" to adapterVersion, "networkSdkVersion" to networkSdkVersion,
        "minimumSdkVersion" to minimumSdkVersion, "adapterApiVersion" to adapterApiVersion,
    )

    class BidTokenCollectionAll(val durationMs: Long, val networksRequested: Int) :
        TelemetryMetric("bid_token_collection_all", "durationMs" to durationMs, "networksRequested" to networksRequested)

    /**
     * These three carry only the network id; only the metric name tells hit, miss and stale apart.
     */
    class TokenStoreHit(val networkId: String) : TelemetryMetric("token_store_hit", "networkId" to networkId)
    class TokenStoreMiss(val networkId: String) : TelemetryMetric("token_store_miss", "networkId" to networkId)
    class TokenStoreStale(val networkId: String) : TelemetryMetric("token_store_stale", "networkId" to networkId)

    // --- ad lifecycle ---
    class AdapterLoad(val auction: TelemetryAuctionContext, val loadingDurationMs: Long, val error: TelemetryError? = null) :
        TelemetryMetric("adapter_load", "auction" to auction, "loadingDurationMs" to loadingDurationMs, "error" to error)

    /**
     * Unlike AdapterLoad, error is required here, and the two payload strings are written as plain
     * fields next to the auction object.
     */
    class AdapterError(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String? = null,
        val bidPayload: String? = null,
        val error: TelemetryError,
    ) : TelemetryMetric(
        "adapter_error", "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload, "error" to error,
    )

    class AdapterImpressionBeforeLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String? = null,
        val bidPayload: String? = null,
    ) : TelemetryMetric(
        "adapter_impression_before_load", "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload,
    )

    /**
     * reason is a required free-form string written exactly as given.
     */
    class AdapterDestroyed(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String? = null,
        val bidPayload: String? = null,
        val reason: String,
    ) : TelemetryMetric(
        "adapter_destroyed", "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload, "reason" to reason,
    )

    /**
     * Every field but durationMs is optional, so a load without auction context still reports its
     * duration.
     */
    class MethodLoad(
        val durationMs: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String? = null,
        val error: TelemetryError? = null,
    ) : TelemetryMetric(
        "method_load", "durationMs" to durationMs, "auction" to auction, "auctionPayload" to auctionPayload, "error" to error,
    )

    class TimeToFirstAd(val ttfaMs: Long) : TelemetryMetric("time_to_first_ad", "ttfaMs" to ttfaMs)

    /**
     * An AdLoadTelemetry value makes toJson write its auction under the auction key and also add
     * its auctionPayload at top level. A null telemetry leaves both out.
     */
    class AdClick(val telemetry: AdLoadTelemetry?) : TelemetryMetric("ad_click", "auction" to telemetry)
    class AdDisplay(val telemetry: AdLoadTelemetry?) : TelemetryMetric("ad_display", "auction" to telemetry)
    class AdHidden(val telemetry: AdLoadTelemetry?) : TelemetryMetric("ad_hidden", "auction" to telemetry)

    /**
     * These have no fields, so each serializes to a JSON object holding only its name.
     */
    data object LoadRejectedAutoRefresh : TelemetryMetric("load_rejected_auto_refresh")
    data object LoadRejectedConcurrency : TelemetryMetric("load_rejected_concurrency")
    data object LoadRejectedInflight : TelemetryMetric("load_rejected_inflight")
    data object LoadServedCached : TelemetryMetric("load_served_cached")

    // --- fill cache and preload ---
    class FillAdopted(val auction: TelemetryAuctionContext?, val auctionPayload: String?, val bidPayload: String?) :
        TelemetryMetric("fill_adopted", "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload)

    /**
     * Unlike the adapter_* metrics, the auction and both payloads may be null here, while inFlight
     * is a required boolean.
     */
    class FillDeposited(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val bidPayload: String?,
        val inFlight: Boolean,
    ) : TelemetryMetric(
        "fill_deposited", "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload, "inFlight" to inFlight,
    )

    /**
     * reason is required; the other three fields may be null and are then omitted.
     */
    class FillExpiredUncommitted(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val bidPayload: String?,
        val reason: String,
    ) : TelemetryMetric(
        "fill_expired_uncommitted", "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload, "reason" to reason,
    )

    /**
     * Like the load_* objects, these preload counters carry no fields.
     */
    data object PreloadStarted : TelemetryMetric("preload_started")
    data object PreloadCommitted : TelemetryMetric("preload_committed")
    data object PreloadExpiredUnused : TelemetryMetric("preload_expired_unused")
    /**
     * commitRate is the only field, and as a Double it goes through put as a JSON number.
     */
    class PreloadDisabled(val commitRate: Double) : TelemetryMetric("preload_disabled", "commitRate" to commitRate)
    class PreloadSkipped(val reason: String) : TelemetryMetric("preload_skipped", "reason" to reason)

    // --- renderer, revenue ---
    class RendererError(
        val context: RendererTelemetryContext,
        val metricName: String,
        val category: String? = null,
        val reason: String? = null,
        val statusCode: Int? = null,
        val durationMs: Long? = null,
    ) : TelemetryMetric(
        "renderer_error", "context" to context, "metricName" to metricName, "category" to category,
        "reason" to reason, "statusCode" to statusCode, "durationMs" to durationMs,
    )

    class GlobalAdRevenueListenerError(val listenerName: String, val error: TelemetryError) :
        TelemetryMetric("global_ad_revenue_listener_error", "listenerName" to listenerName, "error" to error)
}
