package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

/**
 * Remembers, for the current boot, that the system resolver failed the config host and the
 * cache-bypass resolver rescued it, so later config fetches go straight to the bypass.
 */
internal class ResolverQuarantine(
    private val prefs: SharedPreferences,
    private val bootTimeMs: () -> Long = { System.currentTimeMillis() - SystemClock.elapsedRealtime() },
) {
    fun isActive(): Boolean {
        val stored = prefs.getLong(KEY_BOOT, -1L)
        // Boot times computed at different moments differ by a few ms; a minute apart is another boot.
        return stored >= 0 && kotlin.math.abs(stored - bootTimeMs()) < SAME_BOOT_TOLERANCE_MS
    }

    fun activate() {
        prefs.edit().putLong(KEY_BOOT, bootTimeMs()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_BOOT).apply()
    }

    companion object {
        private const val PREFS = "cloudx_resolver_quarantine"
        private const val KEY_BOOT = "boot_time_ms"
        private const val SAME_BOOT_TOLERANCE_MS = 60_000L

        fun create(context: Context): ResolverQuarantine =
            ResolverQuarantine(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
