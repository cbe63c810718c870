package io.cloudx.adapter.googlecommon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot impression guard with a delayed fallback.
 *
 * [win] returns true only for its first caller. [scheduleFallback] calls its
 * `emit` after [graceMs] unless [win] was already taken; [cancel] stops a
 * pending fallback.
 */
internal class ImpressionLatch(
    private val scope: CoroutineScope,
    private val graceMs: Long = 250L,
) {
    /**
     * Shared by win() and the fallback, so only one of them ever succeeds.
     */
    private val fired = AtomicBoolean(false)
    private var fallbackJob: Job? = null

    /** Returns true exactly once per latch; false if [win] was already called. */
    fun win(): Boolean = fired.compareAndSet(false, true)

    /**
     * Start (or restart) the fallback coroutine.
     * [emit] is called unless [win] fires within [graceMs].
     */
    fun scheduleFallback(emit: () -> Unit) {
        // Only one fallback is pending at a time.
        fallbackJob?.cancel()
        fallbackJob = scope.launch {
            delay(graceMs)
            // Going through win() skips emit if a real impression already won, and consumes the
            // latch otherwise.
            if (win()) emit()
        }
    }

    /** Cancels a pending fallback. */
    fun cancel() {
        fallbackJob?.cancel()
        fallbackJob = null
    }
}
