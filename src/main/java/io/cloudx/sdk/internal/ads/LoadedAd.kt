package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd

/**
 * Result of a successful ad load: pairs the vendor-specific [wrapper] with the public-facing [ad].
 *
 * [telemetry] and [orchestrationId] are optional. [origin] defaults to [AdOrigin.CLOUDX_AUCTION].
 */
internal data class LoadedAd<T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    val orchestrationId: String? = null
)
