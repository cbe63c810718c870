/*
 * Adapts RendererTelemetry to a MetricsTelemetryTracker by wrapping each event as a renderer-error
 * metric, tagged with the renderer context fixed at construction.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val rendererContext: RendererTelemetryContext
) : RendererTelemetry {
    override fun track(
        metricName: String,
        category: String?,
        reason: String?,
        statusCode: Int?,
        durationMs: Long?
    ) {
        // Blank metric names are dropped before they reach the tracker.
        if (metricName.isBlank()) return
        tracker.track(
            TelemetryMetric.RendererError(
                context = rendererContext,
                metricName = metricName,
                category = category,
                reason = reason,
                statusCode,
                durationMs
            )
        )
    }
}
