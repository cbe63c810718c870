package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** The clocks the SDK reads; open so tests can substitute their own. */
internal open class TimeProviderService {
    open fun currentTime(): Long = System.currentTimeMillis()
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
