/*
 * Holds telemetry metrics settings, with defaults of a 60-second send interval, a queue of 300 and
 * a sample rate of 1.0.
 */
package io.cloudx.sdk.internal.telemetry

internal data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap()
)
