package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thread-safe collector for metrics.
 * Buffers metrics if the tracker is not yet attached, then flushes them.
 */
internal class TelemetryMetricsCollector(
    // Coroutine scope to isolate concurrent operations and prevent data race
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS
) {

    /**
     * Read and written only inside coroutines launched on scope, never directly from the caller's
     * thread.
     */
    private var tracker: MetricsTelemetryTracker? = null
    private val pendingMetrics = ArrayList<TelemetryMetric>()
    private val logger: CloudXLogger = CXLogger.forComponent("TelemetryMetricsCollector")

    /**
     * Tracks a metric, either immediately if tracker is attached, or buffers it.
     */
    fun track(metric: TelemetryMetric) {
        // Returns at once; the metric is tracked, buffered or dropped later, when the coroutine
        // runs.
        scope.launch {
            val t = tracker
            if (t != null) {
                t.track(metric)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics.add(metric)
            } else {
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }

    /**
     * Attaches a tracker and flushes all pending metrics.
     */
    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            // Buffered metrics are flushed before the tracker is published, so they are sent ahead
            // of anything tracked afterwards.
            for (m in pendingMetrics) {
                metricsTelemetryTracker.track(m)
            }

            pendingMetrics.clear()
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detaches the tracker. Note:
     * - Any metrics arriving after this point will be buffered until a new tracker is attached.
     * - Pending metrics are discarded, not persisted.
     */
    fun detachTracker() {
        scope.launch {
            // Buffered metrics are discarded, not handed to any tracker.
            tracker = null
            pendingMetrics.clear()
        }
    }

    companion object {

        /**
         * Max number of metrics stored/buffered.
         * Limits memory usage.
         */
        private const val MAX_PENDING_METRICS = 100

        /**
         * Shared lazily created collector with the default scope and cap.
         */
        @get:JvmName("instanceRef")
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }

        fun getInstance(): TelemetryMetricsCollector = instance
    }
}
