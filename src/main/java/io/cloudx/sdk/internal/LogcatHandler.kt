/*
 * Sends SDK log entries to Android Logcat. Entries whose priority is below minLevel are dropped.
 * Every other entry goes to the Log call that matches its level, with its tag, message and
 * throwable.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * Simple Android Logcat handler.
 * Logs entries at or above [minLevel].
 */
internal object LogcatHandler : CXLogHandler {

    /**
     * Volatile so that a level set on one thread is seen by threads that log.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.NONE

    /**
     * Compares priorities numerically, and an entry at exactly minLevel's priority is written.
     */
    override fun log(entry: CXLogger.LogEntry) {
        // Skip entries below the minimum level
        if (entry.level.priority < minLevel.priority) {
            return
        }

        when (entry.level) {
            CloudXLogLevel.VERBOSE -> Log.v(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.DEBUG -> Log.d(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.INFO -> Log.i(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.WARN -> Log.w(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.ERROR -> Log.e(entry.tag, entry.message, entry.throwable)
            // An entry marked NONE that passes the filter still writes nothing.
            CloudXLogLevel.NONE -> {}
        }
    }
}
