package io.cloudx.sdk.internal

import android.os.SystemClock

/** Remembers when the process (its startup initializer) first touched the SDK. */
internal object CXProcessStart {
    @Volatile
    var elapsedRealtimeMs: Long = 0L
        private set

    fun touch() {
        if (elapsedRealtimeMs == 0L) elapsedRealtimeMs = SystemClock.elapsedRealtime()
    }
}
