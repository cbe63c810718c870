package io.cloudx.sdk.internal.common.service

import android.os.Process
import android.os.SystemClock
import kotlin.ranges.coerceAtLeast

/**
 * Provides access to the platform uptime clocks expressed as `Long` millisecond deltas from
 * process start rather than as absolute time since boot.
 *
 * Each baseline is read lazily on first access.
 */
internal object AppUptime {
  /** Monotonic baseline pinned at process start (does not advance during deep sleep), in milliseconds since boot. */
  private val baselineUptimeMs: Long by lazy { runCatching { Process.getStartUptimeMillis() }.getOrDefault(0L) }

  /** Wall baseline pinned at process start (advances during deep sleep), in milliseconds since boot. */
  private val baselineElapsedMs: Long by lazy { runCatching { Process.getStartElapsedRealtime() }.getOrDefault(0L) }

  /** Monotonic ms since process start. Returns `0` on error. */
  fun millis(): Long = runCatching { SystemClock.uptimeMillis() - baselineUptimeMs }.getOrDefault(0L).coerceAtLeast(0L)

  /** Wall ms since process start. Returns `0` on error. */
  fun wallMillis(): Long = runCatching { SystemClock.elapsedRealtime() - baselineElapsedMs }.getOrDefault(0L).coerceAtLeast(0L)
}
