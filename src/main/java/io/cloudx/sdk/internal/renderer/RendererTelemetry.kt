package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext

/**
 * Convenience — bridges [Bid] + auction id into the renderer context.
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adFormat: String,
    auctionTelemetryPayload: String,
): RendererTelemetryContext =
    RendererTelemetryContext(
        auctionId,
        bid.id,
        bid.creativeId,
        bid.creativeType?.name?.lowercase(),
        adFormat,
        bid.networkNameRaw,
        bid.adomain?.firstOrNull(),
        RendererTelemetryContext.admHashFromAdm(bid.adm),
        "4.7.0",
        auctionTelemetryPayload,
        bid.bidPayload,
    )
