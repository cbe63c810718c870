/*
 * Forwards log entries that pass level and message filters to a RemoteLogTelemetryTracker until a
 * time or count limit is reached or the handler is stopped. onAdded starts the tracker and, when a
 * duration is set, launches a timer that sets the shared stopped flag. log checks that flag first,
 * then the filters, then the count. stop, also reached through onRemoved, sets the flag, cancels
 * the timer and stops the tracker. Nothing ever clears the flag, so a stopped instance does not
 * collect again.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXLogger.LogEntry
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A [CXLogHandler] that receives log entries from [CXLogger], filters them
 * based on remotely-configured criteria, and forwards matching entries to
 * [RemoteLogTelemetryTracker].
 *
 * Supports the following collection limits (all optional):
 * - **Messages**: filter by content string matching (case-insensitive); empty = all messages
 * - **Duration**: auto-stop after N seconds
 * - **Count**: auto-stop after N entries
 */
internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val remoteLogTracker: RemoteLogTelemetryTracker,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogHandler"),
) : CXLogHandler {

    private val logger = CXLogger.forComponent("RemoteLogHandler")
    /**
     * Counts only entries that passed shouldCollect, and is never incremented when maxEntries is
     * null.
     */
    private val entryCount = AtomicInteger(0)

    /**
     * Volatile because the timer coroutine writes this flag while log calls on other threads read
     * it.
     */
    @Volatile
    private var stopped = false

    @Volatile
    private var durationJob: Job? = null

    init {
        logger.i(
            "Created: minLevel=${config.minLevel}, filters=${config.messageFilters}, " +
                "durationSeconds=${config.durationSeconds}, maxEntries=${config.maxEntries}"
        )
    }

    override fun onAdded() {
        remoteLogTracker.start()

        val durationSeconds = config.durationSeconds
        if (durationSeconds != null) {
            // The duration counts from onAdded, not from construction. When the timer expires it
            // only sets stopped, so the tracker is stopped only later, through stop.
            durationJob = scope.launch {
                delay(durationSeconds.toDuration(DurationUnit.SECONDS))
                stopped = true
            }
        }
    }

    override fun log(entry: LogEntry) {
        if (stopped) return
        if (!shouldCollect(entry)) return

        val maxEntries = config.maxEntries
        // With maxEntries 3, entries 1 to 3 are tracked. The fourth raises the count to 4, sets
        // stopped and is dropped. With maxEntries 0, the first entry is dropped. incrementAndGet
        // is atomic, so concurrent callers cannot push more than maxEntries through.
        if (maxEntries != null && entryCount.incrementAndGet() > maxEntries) {
            stopped = true
            return
        }

        val levelStr = entry.level.toWireString()
        remoteLogTracker.trackLogEntry(
            level = levelStr,
            message = entry.message,
            timestampMs = entry.timestamp,
            throwable = entry.throwable?.toString(),
        )
    }

    override fun onRemoved() {
        stop()
    }

    fun stop() {
        stopped = true
        durationJob?.cancel()
        durationJob = null
        remoteLogTracker.stop()
    }

    private fun shouldCollect(entry: LogEntry): Boolean {
        if (entry.level == CloudXLogLevel.NONE) return false
        // NONE is never collected. Any level whose priority is below minLevel's priority is
        // dropped.
        if (entry.level.priority < config.minLevel.priority) return false

        // Don't collect log messages from RemoteLogTelemetryTracker itself
        // to avoid recursion
        if (entry.message.startsWith("[RemoteLogTelemetryTracker]")) return false

        // Empty message filters = collect all messages
        if (config.messageFilters.isEmpty()) return true

        // Any single matching filter is enough. For example, the filter "ad load" matches the
        // message "Ad Load failed".
        return config.messageFilters.any { filter ->
            entry.message.contains(filter, ignoreCase = true)
        }
    }

    /**
     * VERBOSE and DEBUG both become "DEBUG", and WARN becomes "WARNING". NONE is mapped too,
     * although shouldCollect never lets it through.
     */
    private fun CloudXLogLevel.toWireString(): String = when (this) {
        CloudXLogLevel.VERBOSE, CloudXLogLevel.DEBUG -> "DEBUG"
        CloudXLogLevel.INFO -> "INFO"
        CloudXLogLevel.WARN -> "WARNING"
        CloudXLogLevel.ERROR -> "ERROR"
        CloudXLogLevel.NONE -> "DEBUG"
    }
}
