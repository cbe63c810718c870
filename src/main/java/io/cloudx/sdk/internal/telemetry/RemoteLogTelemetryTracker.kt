/*
 * Buffers log entries in memory and posts them in batches to one fixed endpoint. start launches a
 * single loop that flushes every flushIntervalSeconds, and stop cancels that loop and launches one
 * last flush. trackLogEntry buffers whether or not the loop is running, and the buffer is shared
 * under its own lock.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buffers log entries (at most `maxBufferSize`) and sends them to the log endpoint every
 * `flushIntervalSeconds` while started; [stop] sends what is left.
 */
internal class RemoteLogTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val url: String,
    private val api: RemoteLogTelemetryApi,
    private val config: TelemetryLogsConfig,
    private val clock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker"),
) {
    private val buffer = ArrayList<JSONObject>()
    private var job: Job? = null

    fun start() {
        // Calling start while a loop exists does nothing, so at most one flush loop runs per
        // tracker.
        if (job != null) return
        job = scope.launch {
            while (isActive) {
                delay(config.flushIntervalSeconds * 1000)
                flush()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        scope.launch { flush() }
    }

    fun trackLogEntry(level: String, message: String, timestampMs: Long, throwable: String?) {
        val entry = JSONObject().put("level", level).put("message", message).put("timestampMs", timestampMs)
            .putOpt("throwable", throwable)
        synchronized(buffer) {
            // At maxBufferSize the oldest entry is dropped; with the default of 300, the 301st
            // entry evicts the first.
            if (buffer.size >= config.maxBufferSize) buffer.removeAt(0)
            buffer.add(entry)
        }
    }

    private suspend fun flush() {
        val batch = synchronized(buffer) { ArrayList(buffer).also { buffer.clear() } }
        if (batch.isEmpty()) return
        val body = JSONObject()
            .put("header", newTelemetryHeader(clientTrustedTimestamp = clock.now()))
            .put("sdk", sdkBlockProvider.create().toJson())
            .put("configTelemetryPayload", configPayload)
            .put("logs", JSONArray(batch))
        // The post result is ignored, so a failed batch is not put back in the buffer.
        api.post(url, body)
    }
}
