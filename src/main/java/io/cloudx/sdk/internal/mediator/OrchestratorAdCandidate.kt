/*
 * Pairs a loaded ad with the configured mediator attempt it came from.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.config.Config

internal data class OrchestratorAdCandidate<T : AdWrapper>(
    val attempt: Config.MediatorAttempt,
    val loadedAd: LoadedAd<T>,
)
