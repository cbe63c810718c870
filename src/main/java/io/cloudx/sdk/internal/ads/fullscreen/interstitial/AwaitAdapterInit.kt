package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.AdNetwork

/** Suspends until the given network's adapter has finished initialising (successfully or not). */
internal typealias AwaitAdapterInit = suspend (AdNetwork) -> Unit
