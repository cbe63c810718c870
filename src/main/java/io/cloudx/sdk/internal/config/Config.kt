package io.cloudx.sdk.internal.config

internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2

/** Token prefetch defaults to off. */
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false

internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
/**
 * 300_000 ms is 5 minutes.
 */
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L
internal const val DEFAULT_TOKEN_REFILL_ENABLED = false

/**
 * 1_000 ms is 1 second.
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
    // Zero or negative means unset and falls through. For example, ad unit 0 with device 3 gives
    // 3, and both 0 gives 2.
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}

/**
 * Post-bid gate: true only when the ad unit's `postBidEnabled` is set and a non-blank
 * `sdkAdRevenueEndpointUrl` is present.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()
