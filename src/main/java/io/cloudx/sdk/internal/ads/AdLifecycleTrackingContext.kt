/*
 * Holds the auction telemetry, ad type, payload strings and creative id kept with an ad; payloads
 * default to empty strings.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

internal data class AdLifecycleTrackingContext(
    val auction: TelemetryAuctionContext,
    val adType: AdType,
    val auctionPayload: String = "",
    val bidPayload: String = "",
    val creativeId: String? = null,
    val capturesGoogleRealizedPrice: Boolean = false,
)
