package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Decides when background bid-token collection should start, based on each network's
 * [TokenStrategy].
 *
 * When [prefetchEnabled] is false, nothing is collected here.
 *
 * ON_INIT_START networks are warmed from [onInitTriggered]; AFTER_INIT networks are warmed from
 * [onAdapterReady], unless [hasFreshToken] reports a token already stored for the target.
 *
 * [backgroundTarget] supplies the (adUnitId, adFormat) pair for a network, or null if that network
 * has no target; such networks are skipped.
 */
internal class BidTokenPrefetcher(
    private val coalescer: BidTokenCollectionCoalescer,
    private val prefetchEnabled: Boolean,
    private val strategyFor: (AdNetwork) -> TokenStrategy,
    private val backgroundTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>?,
    /**
     * (network, adUnitId, adFormat) → does that network already have a fresh token in the
     * store? Default false.
     */
    private val hasFreshToken: (AdNetwork, String, CloudXAdFormat) -> Boolean = { _, _, _ -> false },
) {
    private val logger = CXLogger.forComponent("BidTokenPrefetcher")

    /** @param network the network to warm if its strategy is ON_INIT_START. */
    fun onInitTriggered(network: AdNetwork) {
        // Disabled prefetch returns before strategyFor or backgroundTarget is ever consulted.
        if (!prefetchEnabled) {
            logger.i("Token prefetch is disabled, no token collection at init for $network")
            return
        }

        val strategy = strategyFor(network)
        // Only ON_INIT_START networks warm here; AFTER_INIT ones wait for onAdapterReady.
        if (strategy != TokenStrategy.ON_INIT_START) {
            logger.i("$network is afterInit, no token collection at init")
            return
        }

        // A null target means nothing to collect; the run block returns from onInitTriggered
        // itself.
        val (adUnitId,adFormat) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping init warm")
            return
        }

        // Unlike onAdapterReady, no hasFreshToken check happens here, so every ON_INIT_START
        // network with a target launches.
        coalescer.launch(network, adFormat, adUnitId, LaunchOrigin.PREFETCH)
    }

    /** @param network the network to warm if its strategy is AFTER_INIT. */
    fun onAdapterReady(network: AdNetwork) {
        if (!prefetchEnabled) {
            logger.i("Token prefetch is disabled, no token collection at ready for $network")
            return
        }

        val strategy = strategyFor(network)
        // Only AFTER_INIT networks warm here; ON_INIT_START ones were handled by onInitTriggered.
        if (strategy != TokenStrategy.AFTER_INIT) {
            logger.i("$network was asked at init trigger, no token collection at ready")
            return
        }

        val (adUnitId, adFormat) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping ready warm")
            return
        }

        // A fresh token is already stored for this target, so there is nothing to collect.
        if (hasFreshToken(network, adUnitId, adFormat)) {
            logger.i("Fresh token already stored for $network/$adFormat/$adUnitId, not asking")
            return
        }

        coalescer.launch(network, adFormat, adUnitId, LaunchOrigin.PREFETCH)
    }
}
