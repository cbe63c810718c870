/*
 * Holds one process-wide GooglePrefetchWorker reference that any thread can replace or clear.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker

internal object WorkerHolder {
    @Volatile private var current: GooglePrefetchWorker? = null

    fun set(current: GooglePrefetchWorker?) {
        this.current = current
    }

    fun get(): GooglePrefetchWorker? = current
}
