/*
 * Pairs auction telemetry with the auction payload string for one load.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
)
