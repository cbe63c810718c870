/*
 * Holds the in-memory model of the backend SDK configuration and the lookups that combine ad-unit
 * settings with global ones. Config has top-level endpoints, bidders keyed by AdNetwork,
 * mediators, the nested metrics, device and cache settings, and a sealed AdUnit hierarchy with one
 * data class per format. The gate helpers pass only when the ad-unit flag is set and the matching
 * endpoint URL is non-blank. resolveMaxConcurrentLoads treats zero or a negative value as unset
 * and falls back one level at a time. Fullscreen units also carry a show-confirmation timeout, and
 * only interstitial and rewarded units can carry a load plan.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXReward
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * The last fallback in resolveMaxConcurrentLoads, used when neither the ad unit nor the device
 * config gives a positive cap.
 */
internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2

/** Token prefetch defaults to off. */
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false

internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
/**
 * 300_000 ms is five minutes.
 */
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L
internal const val DEFAULT_TOKEN_REFILL_ENABLED = false

/**
 * 1_000 ms is one second.
 */
internal const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS = 1_000L

/** Default fullscreen show-confirmation timeout (ms). */
internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30_000

/**
 * Arbiter gate: true only when the ad unit's `arbiterEnabled` is set and a non-blank
 * `arbiterEndpointUrl` is present.
 */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

/** Resolves a round cap through ad-unit, device-default, then SDK-default precedence. */
internal fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int = when {
    // Only a positive value counts, so 0, which is the default on every AdUnit, or a negative
    // value falls through. Example: ad unit 0 and device 3 give 3, while both 0 give 2.
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    // DeviceConfig defaults this to 0, so without a server value the SDK default applies.
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}

/**
 * Post-bid gate: true only when the ad unit's `postBidEnabled` is set and a non-blank
 * `sdkAdRevenueEndpointUrl` is present.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

/**
 * The SDK configuration the backend returns for an app key (parsed by [jsonToConfig]).
 */
internal data class Config(
    val accountId: String,
    val accountName: String,
    val country: String?,
    val configPayload: String,
    val auctionServerUrl: String,
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long? = null,
    val neftaInitUrl: String? = null,
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkOrchestratorSelectionEndpointUrl: String? = null,
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val sdkGamAuctionResultEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,
    val bidders: Map<AdNetwork, Bidder> = emptyMap(),
    val adUnits: Map<String, AdUnit> = emptyMap(),
    val adMediators: List<Mediator> = emptyList(),
    val metricsConfig: MetricsConfig = MetricsConfig(),
    val deviceConfig: DeviceConfig = DeviceConfig(),
    val remoteLogConfig: RemoteLogConfig? = null,
    val telemetryMetricsConfig: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    val telemetryEventsConfig: TelemetryEventsConfig = TelemetryEventsConfig(),
    val telemetryLogsConfig: TelemetryLogsConfig = TelemetryLogsConfig(),
    val adCacheConfig: AdCacheConfig = AdCacheConfig(),
    val tokenPrefetchEnabled: Boolean = DEFAULT_TOKEN_PREFETCH_ENABLED,
    val tokenRefillEnabled: Boolean = DEFAULT_TOKEN_REFILL_ENABLED,
    val serverTimeMs: Long? = null,
    /** The response body this config was parsed from (kept for the config cache). */
    val respJsonStr: String? = null,
) {
    // Body properties like this just return the constructor field. They are not part of equals,
    // hashCode or copy.
    val auctionEndpointUrl: String get() = auctionServerUrl
    // The AppLovin initialization logic reads mediators through this alias.
    val mediators: List<Mediator> get() = adMediators

    // One entry in Config.bidders. For AppLovin, initData also holds the placement bundle list
    // under appLovinPlacements.
    data class Bidder(
        val initData: Bundle,
        val softInitTimeoutMs: Long,
        val bidRequestExtrasTimeoutMs: Long,
        val probeHosts: List<String>?,
        val tokenStrategy: TokenStrategy,
        val tokenMaxAgeMs: Long,
    )

    // mediatorName is compared case-insensitively when AppLovin mediators are filtered out.
    // hardInitTimeoutMs may be null.
    data class Mediator(
        val mediatorName: String,
        val initData: Bundle,
        val hardInitTimeoutMs: Long?,
    )

    // Groups are kept in list order, and postBid may be null. referencesAppLovin checks both.
    data class LoadPlan(val groups: List<LoadGroup>, val postBid: PostBid?)

    data class LoadGroup(val mediators: List<LoadGroupMediator>)

    /** One mediator tried by a load plan: a group entry or the post-bid. */
    sealed interface MediatorAttempt {
        /**
         * The only field referencesAppLovin compares. Both group entries and post-bid expose it
         * through this interface.
         */
        val mediatorName: String
        val mediatorDisplayName: String
        val mediatorExtras: Bundle
        val timeoutMs: Long?
    }

    // An entry inside a LoadGroup. Its fields match PostBid's exactly, so code can treat either
    // kind as a MediatorAttempt.
    data class LoadGroupMediator(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long?,
    ) : MediatorAttempt

    // The single optional attempt attached to a LoadPlan, next to its groups.
    data class PostBid(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long?,
    ) : MediatorAttempt

    // Defaults are a 60-second send interval, a 300-entry queue and a sample rate of 1.0. The
    // per-category flags default to null, not false, so an unset flag can be told apart from one
    // that is turned off.
    data class MetricsConfig(
        val sendIntervalSeconds: Long = 60L,
        val maxQueueSize: Int = 300,
        val sampleRate: Double = 1.0,
        val sdkApiCallsEnabled: Boolean? = null,
        val networkCallsEnabled: Boolean? = null,
        val bidReqEnabled: Boolean? = null,
        val initSdkReqEnabled: Boolean? = null,
        val adapterInitEnabled: Boolean? = null,
        val adapterLoadEnabled: Boolean? = null,
        val adapterErrorEnabled: Boolean? = null,
        val timeToFirstAdEnabled: Boolean? = null,
        val bidTokenEnabled: Boolean? = null,
    )

    // cachedInitEnabled decides whether CachedConfigRepository persists the raw response, and it
    // defaults to off. maxConcurrentLoadsPerAdUnit set to 0 means it is absent for
    // resolveMaxConcurrentLoads.
    data class DeviceConfig(
        val test: Int = 0,
        val debug: Boolean = false,
        val cachedInitEnabled: Boolean = false,
        val optimisticLoadingEnabled: Boolean = false,
        val maxConcurrentLoadsPerAdUnit: Int = 0,
        val omidInlineVideoEnabled: Boolean = false,
        val inlineVideoMuteEnabled: Boolean = true,
    )

    // Everything is off or zero unless the server supplies values.
    data class AdCacheConfig(
        val enabled: Boolean = false,
        val preloadEnabled: Boolean = false,
        val preloadCommitRateFloorPct: Int = 0,
    )

    // Sealed, so a when over the formats is exhaustive across Banner, MREC, Native, Interstitial,
    // Rewarded and AppOpen.
    sealed class AdUnit {
        abstract val id: String
        abstract val name: String
        abstract val bidResponseTimeoutMs: Int
        abstract val adLoadTimeoutMs: Int
        abstract val bidRequestMaxRetries: Int
        abstract val arbiterEnabled: Boolean
        abstract val adCacheEnabled: Boolean
        abstract val cacheTtlMs: Int
        abstract val preloadEnabled: Boolean
        abstract val maxConcurrentLoads: Int
        /**
         * Overridden only by Interstitial, Rewarded and AppOpen. isPostBidEnabledFor also needs
         * sdkAdRevenueEndpointUrl to be non-blank.
         */
        open val postBidEnabled: Boolean get() = false
        /**
         * Overridden only by Interstitial and Rewarded, so referencesAppLovin never sees a load
         * plan from any other format.
         */
        open val loadPlan: LoadPlan? get() = null

        /**
         * These Millis accessors return the Ms fields unchanged.
         */
        val bidResponseTimeoutMillis: Int get() = bidResponseTimeoutMs
        val adapterLoadTimeoutMillis: Int get() = adLoadTimeoutMs

        /**
         * Banner and MREC share the refresh settings declared here and have identical fields.
         */
        sealed class AdView : AdUnit() {
            abstract val refreshRateMs: Int
            abstract val autoRefreshDisabled: Boolean
            val refreshRateMillis: Int get() = refreshRateMs

            /**
             * refreshRateMs has no default and must be given. Auto-refresh is enabled unless the
             * config disables it.
             */
            data class Banner(
                override val id: String,
                override val name: String,
                override val bidResponseTimeoutMs: Int,
                override val adLoadTimeoutMs: Int,
                override val bidRequestMaxRetries: Int,
                override val refreshRateMs: Int,
                override val autoRefreshDisabled: Boolean = false,
                override val arbiterEnabled: Boolean = false,
                override val adCacheEnabled: Boolean = false,
                override val cacheTtlMs: Int = 0,
                override val preloadEnabled: Boolean = false,
                override val maxConcurrentLoads: Int = 0,
            ) : AdView()

            data class MREC(
                override val id: String,
                override val name: String,
                override val bidResponseTimeoutMs: Int,
                override val adLoadTimeoutMs: Int,
                override val bidRequestMaxRetries: Int,
                override val refreshRateMs: Int,
                override val autoRefreshDisabled: Boolean = false,
                override val arbiterEnabled: Boolean = false,
                override val adCacheEnabled: Boolean = false,
                override val cacheTtlMs: Int = 0,
                override val preloadEnabled: Boolean = false,
                override val maxConcurrentLoads: Int = 0,
            ) : AdView()
        }

        /**
         * Has no refresh, show-timeout, post-bid or load-plan settings, so it inherits the false
         * and null defaults from AdUnit.
         */
        data class Native(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMs: Int,
            override val adLoadTimeoutMs: Int,
            override val bidRequestMaxRetries: Int,
            override val arbiterEnabled: Boolean = false,
            override val adCacheEnabled: Boolean = false,
            override val cacheTtlMs: Int = 0,
            override val preloadEnabled: Boolean = false,
            override val maxConcurrentLoads: Int = 0,
        ) : AdUnit()

        /** Fullscreen formats wait [showTimeoutMs] for the network to confirm a show. */
        sealed class Fullscreen : AdUnit() {
            /**
             * Each subclass defaults this to DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
             * which is 30_000 ms or 30 seconds.
             */
            abstract val showTimeoutMs: Int
            val showConfirmationTimeoutMillis: Int get() = showTimeoutMs
        }

        /**
         * Supports both post-bid and a load plan, and is the only format whose AppLovin placements
         * appLovinAuctionPlacements keeps.
         */
        data class Interstitial(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMs: Int,
            override val adLoadTimeoutMs: Int,
            override val bidRequestMaxRetries: Int,
            override val showTimeoutMs: Int = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
            override val arbiterEnabled: Boolean = false,
            override val adCacheEnabled: Boolean = false,
            override val cacheTtlMs: Int = 0,
            override val preloadEnabled: Boolean = false,
            override val maxConcurrentLoads: Int = 0,
            override val postBidEnabled: Boolean = false,
            override val loadPlan: LoadPlan? = null,
        ) : Fullscreen()

        /**
         * The same as Interstitial plus a required reward, which has no default.
         */
        data class Rewarded(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMs: Int,
            override val adLoadTimeoutMs: Int,
            override val bidRequestMaxRetries: Int,
            val reward: CXReward,
            override val showTimeoutMs: Int = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
            override val arbiterEnabled: Boolean = false,
            override val adCacheEnabled: Boolean = false,
            override val cacheTtlMs: Int = 0,
            override val preloadEnabled: Boolean = false,
            override val maxConcurrentLoads: Int = 0,
            override val postBidEnabled: Boolean = false,
            override val loadPlan: LoadPlan? = null,
        ) : Fullscreen()

        /**
         * Can enable post-bid but inherits the null loadPlan, so it never takes part in AppLovin
         * auction-mode detection.
         */
        data class AppOpen(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMs: Int,
            override val adLoadTimeoutMs: Int,
            override val bidRequestMaxRetries: Int,
            override val showTimeoutMs: Int = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS,
            override val arbiterEnabled: Boolean = false,
            override val adCacheEnabled: Boolean = false,
            override val cacheTtlMs: Int = 0,
            override val preloadEnabled: Boolean = false,
            override val maxConcurrentLoads: Int = 0,
            override val postBidEnabled: Boolean = false,
        ) : Fullscreen()
    }
}

/** A mediator or load-plan entry in the config is malformed. */
internal class InvalidMediatorConfigException(message: String) : IllegalArgumentException(message)
