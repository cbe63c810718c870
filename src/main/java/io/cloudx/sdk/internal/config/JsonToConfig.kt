/*
 * Turns a config JSON string into a Config on the IO context and wraps the outcome in a CXResult.
 * jsonToConfig reads the top-level fields itself. It hands each nested section to a private
 * JSONObject or JSONArray extension, which supplies local defaults and clamps ranges, so a missing
 * section still yields a usable value. Required keys are read with get calls that throw, and
 * optional keys are read with opt calls. Any Exception other than cancellation becomes one
 * failure. Repeated bidder entries for a network are merged, using a token-strategy map that lives
 * for a single parse, and ad units receive the mediators parsed up front.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXReward
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Conversion of a config JSON to [Config].
 * Any parsing error results in a NETWORK_INVALID_RESPONSE failure.
 */
internal suspend fun jsonToConfig(json: String): CXResult<Config> = withIOContext {
    // Everything that can throw stays inside this try. A missing accountID, bidders or adUnits
    // key, a malformed document or an invalid endpoint field lands in the catch below instead of
    // escaping the suspend call.
    try {
        // Malformed text, or a top level that is not an object, throws JSONException here.
        val jsonObject = JSONObject(json)

        // Mediators are parsed first since the ad unit load plans refer to them.
        val adMediators = jsonObject.parseMediators()

        // A missing endpoint key reads as an empty string through optString, and ifBlank turns
        // empty or whitespace-only values into null. Missing, zero or negative timings fail takeIf
        // and become null. For example, an arbiterTimeoutMs of -5 becomes null, while 2500 stays
        // 2500.
        CXResult.Success(
            Config(
                accountId = jsonObject.getString("accountID"),
                accountName = jsonObject.getString("accountName"),
                country = jsonObject.optString("country"),
                configPayload = jsonObject.getString("configPayload"),
                auctionServerUrl = jsonObject.toEndpointUrl("auctionEndpointURL"),
                arbiterEndpointUrl = jsonObject.optString("arbiterEndpointURL").ifBlank { null },
                arbiterTimeoutMs = jsonObject.optLong("arbiterTimeoutMs").takeIf { it > 0L },
                neftaInitUrl = jsonObject.optString("neftaInitURL").ifBlank { null },
                sdkInitEndpointUrl = jsonObject.optString("sdkInitEndpointURL").ifBlank { null },
                sdkBidReqEndpointUrl = jsonObject.optString("sdkBidReqEndpointURL").ifBlank { null },
                sdkLoadSuccessEndpointUrl = jsonObject.optString("sdkLoadSuccessEndpointURL").ifBlank { null },
                sdkLossEndpointUrl = jsonObject.optString("sdkLossEndpointURL").ifBlank { null },
                sdkOrchestratorSelectionEndpointUrl = jsonObject.optString("sdkOrchestratorSelectionEndpointURL").ifBlank { null },
                sdkImpressionEndpointUrl = jsonObject.optString("sdkImpressionEndpointURL").ifBlank { null },
                sdkClickEndpointUrl = jsonObject.optString("sdkClickEndpointURL").ifBlank { null },
                sdkRewardEndpointUrl = jsonObject.optString("sdkRewardEndpointURL").ifBlank { null },
                sdkAdRevenueEndpointUrl = jsonObject.optString("sdkAdRevenueEndpointURL").ifBlank { null },
                sdkGamAuctionResultEndpointUrl = jsonObject.optString("sdkGamAuctionResultEndpointURL").ifBlank { null },
                sdkErrorEndpointUrl = jsonObject.optString("sdkErrorEndpointURL").ifBlank { null },
                sdkMetricsEndpointUrl = jsonObject.optString("sdkMetricsEndpointURL").ifBlank { null },
                sdkCrashEndpointUrl = jsonObject.optString("sdkCrashEndpointURL").ifBlank { null },
                sdkLogEndpointUrl = jsonObject.optString("sdkLogEndpointURL").ifBlank { null },
                bidders = jsonObject.getJSONArray("bidders").toBidders(),
                adUnits = jsonObject.getJSONArray("adUnits").toAdUnits(adMediators),
                adMediators = adMediators.orEmpty(),
                metricsConfig = jsonObject.optJSONArray("metrics").toMetricsConfig(),
                deviceConfig = jsonObject.optJSONObject("deviceConfig").toDeviceConfig(),
                remoteLogConfig = jsonObject.optJSONObject("remoteLogConfig").toRemoteLogConfig(),
                telemetryMetricsConfig = jsonObject.optJSONObject("telemetryMetricsConfig").toTelemetryMetricsConfig(),
                telemetryEventsConfig = jsonObject.optJSONObject("telemetryEventsConfig").toTelemetryEventsConfig(),
                telemetryLogsConfig = jsonObject.optJSONObject("telemetryLogsConfig").toTelemetryLogsConfig(),
                adCacheConfig = jsonObject.optJSONObject("adCacheConfig").toAdCacheConfig(),
                // Only real JSON booleans are accepted; anything else falls back to false.
                tokenPrefetchEnabled = (jsonObject.opt("tokenPrefetchEnabled") as? Boolean) ?: false,
                tokenRefillEnabled = (jsonObject.opt("tokenRefillEnabled") as? Boolean) ?: false,
                serverTimeMs = jsonObject.optLong("serverTimeMs", 0L).takeIf { it > 0L },
            )
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch. A cancelled coroutine therefore keeps
        // cancelling instead of being reported as an invalid response.
        throw e
    } catch (e: Exception) {
        // The exception is logged and kept as the cause of the failure. Callers see one error code
        // for every parse problem, but the underlying exception stays available.
        CXLogger.e("jsonToConfig", "Failed to parse config JSON", e)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * Absent object returns the local defaults; per-metric and global sample rates are clamped to 0..1.
 */
private fun JSONObject?.toTelemetryMetricsConfig(): TelemetryMetricsConfig {
    // A null receiver means the key was absent. The TelemetryMetricsConfig defaults are then used
    // as they are, with no clamping.
    if (this == null) return TelemetryMetricsConfig()
    val metricsMap = buildMap {
        // Each key of the nested metrics object becomes one map entry. Values that are not objects
        // are skipped by the labelled return, which ends only the current iteration.
        optJSONObject("metrics")?.let { metricsObj ->
            metricsObj.keys().forEach { metricName ->
                val metricObj = metricsObj.optJSONObject(metricName) ?: return@forEach
                // A metric without sampleRate samples everything at 1.0. A rate of 1.7 is stored
                // as 1.0, and -0.2 is stored as 0.0.
                val sampleRate = metricObj.optDouble("sampleRate", 1.0)
                put(metricName, TelemetryMetricConfig(sampleRate = sampleRate.coerceIn(0.0..1.0)))
            }
        }
    }
    // Interval and queue size are floored at 1. For example, a sendIntervalSeconds of 0 becomes 1,
    // and a maxQueueSize of -10 becomes 1.
    return TelemetryMetricsConfig(
        sendIntervalSeconds = optLong("sendIntervalSeconds", 60L).coerceAtLeast(1L),
        maxQueueSize = optInt("maxQueueSize", 300).coerceAtLeast(1),
        sampleRate = optDouble("sampleRate", 1.0).coerceIn(0.0..1.0),
        metrics = metricsMap,
    )
}

/**
 * Accepts either a plain string or an object whose default key holds the string. A number, array
 * or boolean throws JSONException, and so does a missing field, because get throws when the key is
 * absent. jsonToConfig turns either case into the invalid-response failure.
 */
internal fun JSONObject.toEndpointUrl(field: String): String =
    when (val value: Any = get(field)) { // `get` is never null, instead should fail with exception
        is String -> value
        is JSONObject -> value.getString("default")
        else -> throw JSONException("Field '$field' must be either a String or JSONObject, but was ${value::class.java.simpleName}")
    }

/**
 * Merges probe hosts from a prior and an incoming bidder entry, keeping first-seen order and
 * dropping duplicates. It returns null only when both sides are null, so one side survives when
 * the other is absent. For example, [a, b] and [b, c] give [a, b, c].
 */
private fun unionHosts(
    prior: List<String>?,
    incoming: List<String>?,
): List<String>? {
    if (prior == null && incoming == null) return null
    val merged = (prior.orEmpty()) + (incoming.orEmpty())
    return merged.distinct()
}

/**
 * Parses the `bidders` array; any invalid element fails the whole config.
 *
 * Repeated entries for the same `networkName` are merged into one bidder:
 *  - absent or non-positive timeouts fall back to the prior entry, then to 5000 / 1000 ms;
 *  - a conflicting `afterInit` + `onInitStart` for the same network collapses to `afterInit`
 *    regardless of array order;
 *  - unknown `tokenStrategy` strings are ignored.
 */
private fun JSONArray.toBidders(): Map<AdNetwork, Config.Bidder> {
    // out holds the merged bidder per network and is updated in place as entries arrive.
    val out = mutableMapOf<AdNetwork, Config.Bidder>()
    // Explicit token strategy decisions are tracked here, apart from out. The AFTER_INIT rule can
    // then be applied across all entries for a network.
    val strategyResolutions = mutableMapOf<AdNetwork, StrategyResolution>()

    // getJSONObject throws when an element is not an object, which fails the whole config.
    repeat(length()) { i ->
        val bidderJson = getJSONObject(i)

        val networkName = bidderJson.getString("networkName")
        val adNetwork = networkName.toAdNetwork()
        // A missing initData is replaced by an empty object. It then follows the same empty path
        // that keeps a prior entry's bundle below.
        val initData = bidderJson.optJSONObject("initData") ?: JSONObject()

        // Zero is the optLong fallback, so a missing key, 0 or a negative value all become null.
        // The value then defers to the prior entry or the fixed default.
        val softInitTimeoutMs = bidderJson.optLong("softInitTimeoutMs", 0L).takeIf { it > 0L }
        val bidRequestExtrasTimeoutMs = bidderJson.optLong("bidRequestExtrasTimeoutMs", 0L).takeIf { it > 0L }

        // Optional probe hosts; blank entries are skipped, and an empty list counts as absent.
        val probeHosts: List<String>? = bidderJson.optJSONArray("probeHosts")
            ?.let { arr ->
                buildList {
                    repeat(arr.length()) { idx ->
                        val v = arr.optString(idx)?.trim()
                        // Items are stored trimmed, so " host " is kept as "host".
                        if (!v.isNullOrBlank()) add(v)
                    }
                }.takeIf { it.isNotEmpty() }
            }

        // Explicit AFTER_INIT sticks; a later explicit ON_INIT_START does NOT downgrade a prior AFTER_INIT.
        val incomingResolution: StrategyResolution? = when (bidderJson.opt("tokenStrategy")) {
            "onInitStart" -> StrategyResolution.EXPLICIT_ON_INIT_START
            "afterInit"   -> StrategyResolution.EXPLICIT_AFTER_INIT
            else          -> null // absent / JSONObject.NULL / unknown
        }
        // Only an explicit, recognised strategy touches the side map, so an entry without one
        // leaves an earlier decision in place. Trace: onInitStart then afterInit stores
        // AFTER_INIT. afterInit then onInitStart also keeps AFTER_INIT, because an existing
        // AFTER_INIT wins.
        incomingResolution?.let { resolution ->
            val existing = strategyResolutions[adNetwork]
            val resolved = if (existing == StrategyResolution.EXPLICIT_AFTER_INIT) existing else resolution
            strategyResolutions[adNetwork] = resolved
        }

        // A present non-null tokenMaxAgeMs, even an invalid one, stops inheriting the prior value.
        val tokenMaxAgeMsExplicitJson = bidderJson.opt("tokenMaxAgeMs")
            .takeUnless { it == null || it == JSONObject.NULL }
        // Trace: the prior entry has 60000 and this entry has no key, so the result is 60000. If
        // this entry has "abc" or -1, the Number cast or the positive check yields null and
        // inheritance is blocked, so the result is 300000.
        val tokenMaxAgeMsExplicitInJson = tokenMaxAgeMsExplicitJson != null
        val tokenMaxAgeMs: Long? = (tokenMaxAgeMsExplicitJson as? Number)
            ?.toLong()
            ?.takeIf { it > 0L }

        // An absent or empty `initData` keeps the prior entry's bundle for a repeated network.
        val initDataIsSentinelEmpty = initData.length() == 0
        // prior is the bidder already merged for this network, or null for its first entry.
        val prior = out[adNetwork]
        // Each field resolves from this entry first, then from the prior entry, then from a fixed
        // default. For example, a first entry with softInitTimeoutMs 0 gets 5000, and a later
        // entry with 3000 replaces it. A non-empty initData replaces the prior bundle entirely,
        // with no key merging. tokenStrategy uses DEFAULT_TOKEN_STRATEGY when no entry named a
        // recognised strategy.
        out[adNetwork] = Config.Bidder(
            initData = if (initDataIsSentinelEmpty && prior != null) prior.initData else initData.toBundle(),
            softInitTimeoutMs = softInitTimeoutMs
                ?: prior?.softInitTimeoutMs
                ?: 5000L,
            bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs
                ?: prior?.bidRequestExtrasTimeoutMs
                ?: 1000L,
            probeHosts = unionHosts(prior?.probeHosts, probeHosts),
            tokenStrategy = strategyResolutions[adNetwork]?.strategy ?: DEFAULT_TOKEN_STRATEGY,
            tokenMaxAgeMs = tokenMaxAgeMs
                ?: (prior?.tokenMaxAgeMs.takeUnless { tokenMaxAgeMsExplicitInJson })
                ?: 300_000L,
        )
    }

    return out
}


/**
 * Parses the `adUnits` array keyed by ad unit id; any invalid element fails the whole config,
 * while ad units of an unknown type are logged and skipped.
 */
private fun JSONArray.toAdUnits(configUrls: List<Config.Mediator>?): Map<String, Config.AdUnit> {
    // Ad units are keyed by id, so a later element with the same id overwrites an earlier one.
    val map = mutableMapOf<String, Config.AdUnit>()
    repeat(length()) { i ->
        val jsonObject = getJSONObject(i)

        // id, name and type are required. A missing one throws and fails the whole config, not
        // just this unit.
        val id = jsonObject.getString("id")

        val name = jsonObject.getString("name")
        // These defaults apply only when a key is missing. Unlike cacheTtlMs and
        // maxConcurrentLoads below, these values are taken as sent, with no lower bound.
        val bidResponseTimeoutMs = jsonObject.optInt("bidResponseTimeoutMs", 10000)
        val adLoadTimeoutMs = jsonObject.optInt("adLoadTimeoutMs", 10000)
        val bidRequestMaxRetries = jsonObject.optInt("bidRequestMaxRetries", 1)
        val showTimeoutMs = jsonObject.optInt("showTimeoutMs", 30000)

        val arbiterEnabled = jsonObject.optBoolean("arbiterEnabled", false)
        val adCacheEnabled = jsonObject.optBoolean("adCacheEnabled", false)
        // Negative values become 0, which is also the value used when the key is missing.
        val cacheTtlMs = jsonObject.optInt("cacheTtlMs", 0).coerceAtLeast(0)
        val preloadEnabled = jsonObject.optBoolean("preloadEnabled", false)
        val maxConcurrentLoads = jsonObject.optInt("maxConcurrentLoads", 0).coerceAtLeast(0)
        val postBidEnabled = jsonObject.optBoolean("postBidEnabled", false)

        val type = jsonObject.getString("type")

        // Matching is case-insensitive through uppercase, so "banner" and "Banner" both match.
        // NATIVE_REEL shares the Native branch. Only the interstitial and rewarded branches build
        // a load plan from the mediators passed in.
        val adUnit: Config.AdUnit? = when (type.uppercase()) {
            "BANNER" -> {
                val bannerRefreshRateMs = jsonObject.optInt("bannerRefreshRateMs", 30000)
                val bannerAutoRefreshDisabled = jsonObject.optBoolean("bannerAutoRefreshDisabled", false)
                Config.AdUnit.AdView.Banner(
                    id = id,
                    name = name,
                    bidResponseTimeoutMs = bidResponseTimeoutMs,
                    adLoadTimeoutMs = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    refreshRateMs = bannerRefreshRateMs,
                    autoRefreshDisabled = bannerAutoRefreshDisabled,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                )
            }

            "MREC" -> {
                // MREC reads the same bannerRefreshRateMs and bannerAutoRefreshDisabled keys as
                // banners.
                val mrecRefreshRateMs = jsonObject.optInt("bannerRefreshRateMs", 30000)
                val mrecAutoRefreshDisabled = jsonObject.optBoolean("bannerAutoRefreshDisabled", false)
                Config.AdUnit.AdView.MREC(
                    id = id,
                    name = name,
                    bidResponseTimeoutMs = bidResponseTimeoutMs,
                    adLoadTimeoutMs = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    refreshRateMs = mrecRefreshRateMs,
                    autoRefreshDisabled = mrecAutoRefreshDisabled,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                )
            }

            "NATIVE", "NATIVE_REEL" -> {
                Config.AdUnit.Native(
                    id = id,
                    name = name,
                    bidResponseTimeoutMs = bidResponseTimeoutMs,
                    adLoadTimeoutMs = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                )
            }

            "INTERSTITIAL" -> {
                Config.AdUnit.Interstitial(
                    id = id,
                    name = name,
                    bidResponseTimeoutMs = bidResponseTimeoutMs,
                    adLoadTimeoutMs = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    showTimeoutMs = showTimeoutMs,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                    loadPlan = jsonObject.parseLoadPlan(id, configUrls),
                )
            }

            "REWARDED" -> {
                // Missing reward fields give an amount of 0 and an empty currency instead of
                // failing the unit.
                val reward = CXReward(
                    amount = jsonObject.optInt("rewardAmount", 0),
                    currency = jsonObject.optString("rewardCurrency", "")
                )
                Config.AdUnit.Rewarded(
                    id = id,
                    name = name,
                    bidResponseTimeoutMs = bidResponseTimeoutMs,
                    adLoadTimeoutMs = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    reward = reward,
                    showTimeoutMs = showTimeoutMs,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                    loadPlan = jsonObject.parseLoadPlan(id, configUrls),
                )
            }

            "APP_OPEN" -> {
                Config.AdUnit.AppOpen(
                    id = id,
                    name = name,
                    bidResponseTimeoutMs = bidResponseTimeoutMs,
                    adLoadTimeoutMs = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    showTimeoutMs = showTimeoutMs,
                    arbiterEnabled = arbiterEnabled,
                    adCacheEnabled = adCacheEnabled,
                    cacheTtlMs = cacheTtlMs,
                    preloadEnabled = preloadEnabled,
                    maxConcurrentLoads = maxConcurrentLoads,
                    postBidEnabled = postBidEnabled,
                )
            }

            else -> {
                // log any unrecognized/future ad unit type
                CXLogger.w("JSONArray.toAdUnits()", "unknown ad unit type: $type")
                null
            }
        }

        // A null result drops the unit without throwing, so an unknown type leaves the other units
        // intact.
        if (adUnit != null) {
            map[id] = adUnit
        }
    }
    return map
}

private fun JSONArray?.toMetricsConfig(): Config.MetricsConfig {
    // A missing array gives the MetricsConfig defaults. Only the first element is read. If that
    // element is not an object, the result is 60, 300 and 1.0 with every flag null.
    if (this == null) return Config.MetricsConfig()
    val metricsConfig = optJSONObject(0)
    val apiCalls = metricsConfig?.optJSONObject("sdkAPICalls")
    val networkCalls = metricsConfig?.optJSONObject("networkCalls")
    // Each enabled flag stays null unless its object has an enabled key, so "not configured" stays
    // distinct from false. The values here are not clamped, unlike the telemetry sections.
    return Config.MetricsConfig(
        metricsConfig?.optLong("sendIntervalSeconds", 60L) ?: 60L,
        metricsConfig?.optInt("maxQueueSize", 300) ?: 300,
        metricsConfig?.optDouble("sampleRate", 1.0) ?: 1.0,
        apiCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("bidReq")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("initSdkReq")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("adapterInit")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("adapterLoad")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("adapterError")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("timeToFirstAd")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCalls?.optJSONObject("bidToken")?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
    )
}

/**
 * Absent object returns the local defaults. The video flags accept only real JSON booleans.
 */
private fun JSONObject?.toDeviceConfig() = if (this == null) Config.DeviceConfig() else Config.DeviceConfig(
    optInt("test", 0),
    optBoolean("debug", false),
    optBoolean("cachedInitEnabled", false),
    optBoolean("optimisticLoadingEnabled", false),
    optInt("maxConcurrentLoadsPerAdUnit", 0).coerceAtLeast(0),
    (opt("omidInlineVideoEnabled") as? Boolean) ?: false,
    // default true: mute by default unless server explicitly disables.
    (opt("inlineVideoMuteEnabled") as? Boolean) ?: true,
)

/**
 * Returns `null` unless the object is present and `enabled` is true.
 *
 * `messageFilters` blank entries are skipped; an unknown `minLevel` falls back to verbose;
 * absent or non-positive `durationSeconds` / `maxEntries` are left unset.
 */
private fun JSONObject?.toRemoteLogConfig(): RemoteLogConfig? {
    val obj = this ?: return null
    // optBoolean also accepts the string "true", so a textual true enables remote logging as well.
    if (!obj.optBoolean("enabled", false)) return null

    val filters = obj.optJSONArray("messageFilters")
        ?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val s = arr.optString(i)
                // Non-blank filters are kept exactly as sent, without trimming.
                if (!s.isNullOrBlank()) s else null
            }
        }
        .orEmpty()
    // Matching is case-insensitive through lowercase, so "WARN" maps to WARN and "Error" maps to
    // ERROR.
    val minLevel = obj.optString("minLevel", "verbose")
        .lowercase()
        .let { wire ->
            when (wire) {
                "info" -> CloudXLogLevel.INFO
                "warn" -> CloudXLogLevel.WARN
                "debug" -> CloudXLogLevel.DEBUG
                "error" -> CloudXLogLevel.ERROR
                "verbose" -> CloudXLogLevel.VERBOSE
                else -> CloudXLogLevel.VERBOSE
            }
        }

    // has only checks that the key exists. optLong then gives 0 for a value it cannot read as a
    // number, and the positive check turns that into null. For example, "x" or 0 leaves the value
    // unset, while 120 gives 120.
    val durationSeconds: Long? = if (obj.has("durationSeconds")) {
        obj.optLong("durationSeconds").takeIf { it > 0L }
    } else null
    val maxEntries: Int? = if (obj.has("maxEntries")) {
        obj.optInt("maxEntries").takeIf { it > 0 }
    } else null

    return RemoteLogConfig(
        minLevel = minLevel,
        messageFilters = filters,
        durationSeconds = durationSeconds,
        maxEntries = maxEntries,
    )
}

/** All keys optional with local defaults; blank event names are skipped. */
private fun JSONObject?.toTelemetryEventsConfig(): TelemetryEventsConfig {
    if (this == null) return TelemetryEventsConfig()
    // Duplicate names collapse in the set. Entries are not trimmed, so " click" and "click" stay
    // distinct.
    val oncePerAuctionEvents: Set<String> = optJSONArray("oncePerAuctionEvents")
        ?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val s = arr.optString(i)
                if (!s.isNullOrBlank()) s else null
            }
        }
        ?.toSet()
        .orEmpty()
    // Each value has a floor: 0 retries, a 0.1 second base delay and 1024 bytes for the pending
    // store. For example, a retryBaseDelaySeconds of 0 becomes 0.1. The JSON key
    // retryBaseDelaySeconds feeds the baseDelaySeconds field.
    return TelemetryEventsConfig(
        maxRetries = optInt("maxRetries", 3).coerceAtLeast(0),
        baseDelaySeconds = optDouble("retryBaseDelaySeconds", 1.0).coerceAtLeast(0.1),
        maxPendingStoreSizeBytes = optLong("maxPendingStoreSizeBytes", 5_242_880L).coerceAtLeast(1024),
        oncePerAuctionEvents = oncePerAuctionEvents,
    )
}

/** Absent-safe; both fields optional. */
private fun JSONObject?.toTelemetryLogsConfig(): TelemetryLogsConfig {
    if (this == null) return TelemetryLogsConfig()
    // Both values are floored at 1, so a maxBufferSize of 0 becomes 1 and a flushIntervalSeconds
    // of -5 becomes 1.
    return TelemetryLogsConfig(
        maxBufferSize = optInt("maxBufferSize", 300).coerceAtLeast(1),
        flushIntervalSeconds = optLong("flushIntervalSeconds", 10L).coerceAtLeast(1L),
    )
}

/** Absent-safe; the commit rate floor is clamped to 0..100. */
private fun JSONObject?.toAdCacheConfig(): Config.AdCacheConfig {
    if (this == null) return Config.AdCacheConfig()
    // Both flags default to false. A commit rate floor of 150 is stored as 100, and -3 is stored
    // as 0.
    return Config.AdCacheConfig(
        enabled = optBoolean("enabled", false),
        preloadEnabled = optBoolean("preloadEnabled", false),
        preloadCommitRateFloorPct = optInt("preloadCommitRateFloorPct", 0).coerceIn(0, 100),
    )
}
