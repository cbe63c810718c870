/*
 * Fans log calls out to a list of handlers. forComponent and forAdUnit hand out ScopedLogger
 * instances. v through e each build one timestamped LogEntry and pass it to every registered
 * handler in list order.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log hub: every entry goes to each registered [CXLogHandler]; [LogcatHandler] is always
 * registered.
 */
internal object CXLogger {

    data class LogEntry(
        val level: CloudXLogLevel,
        val tag: String,
        val message: String,
        val throwable: Throwable?,
        val timestamp: Long = System.currentTimeMillis(),
    )

    /**
     * Copy-on-write, so adding or removing a handler while an entry is being logged does not
     * disturb the loop in progress.
     */
    private val handlers = CopyOnWriteArrayList<CXLogHandler>(listOf(LogcatHandler))

    fun forComponent(component: String): CloudXLogger = ScopedLogger(component)

    fun forAdUnit(component: String, adUnitId: String): CloudXLogger = ScopedLogger(component, adUnitId)

    fun addHandler(handler: CXLogHandler) {
        handlers.add(handler)
        handler.onAdded()
    }

    /** Removes every handler except [LogcatHandler]. */
    fun resetHandlers() {
        // Filters into a separate list first, then removes each handler and calls its onRemoved,
        // so LogcatHandler stays after any reset.
        handlers.filter { it !== LogcatHandler }.forEach {
            handlers.remove(it)
            it.onRemoved()
        }
    }

    fun v(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.VERBOSE, tag, message, throwable)
    fun d(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.DEBUG, tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.INFO, tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.WARN, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.ERROR, tag, message, throwable)

    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        val entry = LogEntry(level, tag, message, throwable)
        // Each handler runs inside runCatching, so one that throws neither stops the later
        // handlers nor reaches the caller.
        handlers.forEach { runCatching { it.log(entry) } }
    }
}
