package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The banner refresh countdown: time runs only while the banner is visible (or the visibility
 * check is bypassed), not paused, and no inline video is playing.
 */
internal class AdViewSuspendableTimer(
    private val visibility: StateFlow<*>,
    private val autoRefresh: Boolean,
) {
    private val paused = MutableStateFlow(false)
    private val bypassVisibility = MutableStateFlow(false)
    private val inlineVideoActive = MutableStateFlow(false)
    private val destroyed = MutableStateFlow(false)

    /** Auto-refresh runs: enabled by the config and not paused. */
    fun isAutoRefreshEnabled(): Boolean = autoRefresh && !paused.value

    fun resume() { paused.value = false }

    fun pause() { paused.value = true }

    fun setBypassVisibilityCheck(bypass: Boolean) { bypassVisibility.value = bypass }

    /** While inline video plays the countdown stops (the manager then restarts its loop with a full [delayMs] wait). */
    fun setInlineVideoActive(active: Boolean, @Suppress("UNUSED_PARAMETER") delayMs: Long = 0L) {
        inlineVideoActive.value = active
    }

    /** Suspends until [timeoutMs] of running time has passed; never returns after [destroy]. */
    suspend fun awaitTimeout(timeoutMs: Long) {
        var remaining = timeoutMs
        while (remaining > 0) {
            combine(visibility.map { it == true }, bypassVisibility, paused, inlineVideoActive, destroyed) { visible, bypass, p, video, gone ->
                !gone && (visible || bypass) && !p && !video
            }.first { it }
            val step = minOf(remaining, TICK_MS)
            delay(step)
            if (canRun()) remaining -= step
        }
    }

    private fun canRun() = !destroyed.value && (visibility.value == true || bypassVisibility.value) && !paused.value && !inlineVideoActive.value

    fun destroy() {
        destroyed.value = true
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
