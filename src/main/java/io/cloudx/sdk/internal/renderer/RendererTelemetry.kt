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

/**
 * Sink for renderer metrics (load failures, timings, click destinations). Every argument but the
 * name is optional so callers pass only what they know.
 */
interface RendererTelemetry {
    fun track(
        metricName: String,
        category: String? = null,
        reason: String? = null,
        statusCode: Int? = null,
        durationMs: Long? = null
    )
}

/**
 * Reports [error] under [metricName] with the error's numeric code, so load and render failures
 * are counted the same way by both renderers.
 */
internal fun emitRendererFailure(
    telemetry: RendererTelemetry,
    error: io.cloudx.sdk.CloudXError,
    metricName: String,
    category: String,
) {
    telemetry.track(metricName, category, reason = error.message, statusCode = error.code.code)
}

/**
 * Scheme and host only, so logs never carry a creative's query parameters.
 */
internal fun String?.toLogUrlSummary(): String {
    if (this == null) return "null"
    val uri = runCatching { android.net.Uri.parse(this) }.getOrNull() ?: return "unparseable"
    return "${uri.scheme ?: "?"}://${uri.host ?: ""}"
}
