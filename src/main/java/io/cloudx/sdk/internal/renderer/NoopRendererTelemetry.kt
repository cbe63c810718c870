/*
 * Implements RendererTelemetry by discarding every event.
 */
package io.cloudx.sdk.internal.renderer

object NoopRendererTelemetry : RendererTelemetry {
    override fun track(
        metricName: String,
        category: String?,
        reason: String?,
        statusCode: Int?,
        durationMs: Long?
    ) = Unit
}
