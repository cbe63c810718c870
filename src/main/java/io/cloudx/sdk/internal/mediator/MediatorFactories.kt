package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Typed holder for resolved mediator factories.
 *
 * Each map is keyed by mediator name.
 * Only mediators that were found and loaded are included.
 */
class MediatorFactories(
    val initializers: Map<String, CloudXMediatorInitializer>,
    val appOpens: Map<String, CloudXAppOpenMediatorFactory>,
    val interstitials: Map<String, CloudXInterstitialMediatorFactory>,
    val rewardedAds: Map<String, CloudXRewardedMediatorFactory>,
) {
    companion object {
        /**
         * Returned when no mediator names are requested, so callers always get maps, never null.
         */
        fun empty() = MediatorFactories(
            initializers = emptyMap(),
            appOpens = emptyMap(),
            interstitials = emptyMap(),
            rewardedAds = emptyMap(),
        )
    }
}
