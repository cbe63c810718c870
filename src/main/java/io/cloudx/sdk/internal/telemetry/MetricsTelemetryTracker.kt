/*
 * Collects sampled metric samples in a bounded in-memory queue and posts them as one JSON batch
 * per interval. A loop launched in init calls flush every sendIntervalSeconds for as long as the
 * scope lives. track and flush share the queue under its own lock, and flush empties the queue
 * before sending.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues metric samples (after sampling) and sends them to the metrics endpoint every
 * `sendIntervalSeconds` as `{header, sdk, configTelemetryPayload, metrics[]}`. Without an
 * endpoint nothing is kept.
 */
internal class MetricsTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val url: String?,
    private val api: MetricsTelemetryApi,
    private val config: TelemetryMetricsConfig,
    private val clock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")
    private val queue = ArrayList<JSONObject>()

    init {
        if (url != null) {
            scope.launch {
                while (true) {
                    delay(config.sendIntervalSeconds * 1000)
                    flush()
                }
            }
        }
    }

    fun track(metric: TelemetryMetric) {
        if (url == null) return
        // A per-metric sampleRate overrides the global one. At 0.25 a sample is kept only when
        // Random.nextDouble() is below 0.25, about one in four; at 1.0 or more, every sample is
        // kept.
        val rate = config.metrics[metric.name]?.sampleRate ?: config.sampleRate
        if (rate < 1.0 && Random.nextDouble() >= rate) return
        val sample = metric.toJson().put("timestamp", clock.now())
        synchronized(queue) {
            // A full queue drops its oldest sample so the newest is kept.
            if (queue.size >= config.maxQueueSize) queue.removeAt(0)
            queue.add(sample)
        }
    }

    suspend fun flush() {
        val endpoint = url ?: return
        val batch = synchronized(queue) { ArrayList(queue).also { queue.clear() } }
        if (batch.isEmpty()) return
        val body = JSONObject()
            .put("header", newTelemetryHeader(clientTrustedTimestamp = clock.now()))
            .put("sdk", sdkBlockProvider.create().toJson())
            .put("configTelemetryPayload", configPayload)
            .put("metrics", JSONArray(batch))
        // The batch was already removed from the queue, so a failed post is only logged and its
        // samples are not requeued.
        api.post(endpoint, body).onFailure { logger.d("Metrics batch dropped: ${it.message}") }
    }
}
