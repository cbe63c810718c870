package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config

/**
 * Preload configuration snapshot.
 *
 * [hasPublisherTargeting] returns true when the publisher has supplied any targeting extras.
 */
internal data class PreloadConfig(
    val globalEnabled: Boolean,
    val adUnitEnabled: Boolean,
    val commitRateFloorPct: Int,
    val cacheEnabled: Boolean,
    val fillTtlMs: Long,
    val hasPublisherTargeting: () -> Boolean = { false },
) {
    // hasPublisherTargeting wraps the provider rather than storing its result, so each call
    // re-reads the publisher extras and reflects changes made after this snapshot. The default
    // provider returns an empty map, so it gives false.
    companion object {
        /**
         * Build a snapshot from existing SDK configuration.
         * @param publisherExtrasProvider supplies the publisher's targeting extras; non-empty means publisher targeting is set.
         */
        fun from(
            adCacheConfig: Config.AdCacheConfig,
            adUnit: Config.AdUnit,
            cacheEnabled: Boolean,
            fillTtlMs: Long,
            publisherExtrasProvider: () -> Map<*, *>? = { emptyMap<Any, Any>() },
        ) = PreloadConfig(
            globalEnabled = adCacheConfig.preloadEnabled,
            adUnitEnabled = adUnit.preloadEnabled,
            commitRateFloorPct = adCacheConfig.preloadCommitRateFloorPct,
            cacheEnabled = cacheEnabled,
            fillTtlMs = fillTtlMs,
            hasPublisherTargeting = { !publisherExtrasProvider().isNullOrEmpty() },
        )
    }
}
