package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome

import kotlin.time.TimeSource

/**
 * Waits until this adapter's init has concluded and reports how long the wait took
 * and whether the init failed.
 */
internal suspend fun adFactoryOutcome(
    network: AdNetwork,
    adapterReadiness: AdapterReadinessRegistry,
): AdapterInitOutcome {
    // A monotonic mark keeps wall-clock changes from skewing waitedMs.
    val mark = TimeSource.Monotonic.markNow()
    adapterReadiness.awaitInitConcluded(network)
    // The failure flag is read only after init has concluded.
    return AdapterInitOutcome(
        waitedMs = mark.elapsedNow().inWholeMilliseconds,
        failed = adapterReadiness.isFailed(network),
    )
}
