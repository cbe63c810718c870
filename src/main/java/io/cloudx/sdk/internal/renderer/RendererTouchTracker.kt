package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.ranges.coerceAtLeast

/**
 * Tracks whether the view has seen any user touch since render and when that
 * touch happened.
 */
internal class RendererTouchTracker(private val timeProvider: TimeProviderService = TimeProviderService()) {
    /**
     * Stays true until reset, even if lastTouchAtMs is later read as zero.
     */
    private var touched: Boolean = false

    /** Uptime (ms) of the most recent touch. 0 when no touch has ever occurred. */
    private var lastTouchAtMs: Long = 0L

    fun recordTouch() {
        recordTouch(timeProvider.uptimeMillis())
    }

    @VisibleForTesting
    fun recordTouch(nowMs: Long) {
        touched = true
        lastTouchAtMs = nowMs
    }

    fun wasTouched(): Boolean = touched

    fun lastTouchAtMs(): Long = lastTouchAtMs

    /**
     * Milliseconds since the last touch, or null if no touch has occurred yet.
     */
    fun millisSinceLastTouch(): Long? {
        // Zero doubles as the "never touched" marker, so a touch recorded at uptime 0 reads as
        // none.
        if (lastTouchAtMs <= 0L) return null
        // Clamped at zero for a clock that reports an earlier time than the recorded touch.
        return (timeProvider.uptimeMillis() - lastTouchAtMs).coerceAtLeast(0L)
    }

    /** Reset on view recycling so a stale touch can't authorize a later unrelated open. */
    fun reset() {
        touched = false
        lastTouchAtMs = 0L
    }
}

/**
 * Attaches a touch listener that feeds [tracker]. The listener consumes only
 * move events; all other touch actions pass through to the view.
 */
@SuppressLint("ClickableViewAccessibility")
internal fun View.installRendererTouchTracking(tracker: RendererTouchTracker) {
    // Every action, including down and up, counts as a touch.
    setOnTouchListener { _, event ->
        tracker.recordTouch()
        // Returning true for ACTION_MOVE keeps moves from the view; down and up still reach it, so
        // clicks work.
        shouldConsumeRendererTouchAction(event.action)
    }
}

@VisibleForTesting
internal fun shouldConsumeRendererTouchAction(action: Int): Boolean = action == MotionEvent.ACTION_MOVE
