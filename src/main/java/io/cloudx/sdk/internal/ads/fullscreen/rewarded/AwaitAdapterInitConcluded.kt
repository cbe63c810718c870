package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.AdNetwork

/** Suspends until the given network's adapter has finished initialising (successfully or not). */
internal typealias AwaitAdapterInitConcluded = suspend (AdNetwork) -> Unit
