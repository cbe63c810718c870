package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Stateful helper for fullscreen VAST rendering.
 *
 * The HTML player reports playback positions; this gate only accumulates the elapsed deltas
 * between positions observed while visible, and only deltas of at most [MAX_PROGRESS_STEP_MS],
 * so seeks, stalls, and hidden time cannot satisfy the dwell. It emits only once.
 */
internal class VastViewableImpressionGate(
    private val dwell: Duration = 2.toDuration(DurationUnit.SECONDS),
) {

    /**
     * replay = 1 lets a collector that subscribes after qualification still receive the single
     * emission.
     */
    private val _qualified = MutableSharedFlow<Unit>(replay = 1)
    val qualified: SharedFlow<Unit> = _qualified.asSharedFlow()

    private var visible: Boolean = false
    private var lastPositionMs: Long? = null
    private var accumulatedMs: Long = 0L
    private var fired: Boolean = false

    fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible == visible) return
        visible = isVisible

        // Clear both ends of the elapsed interval on every edge. The first progress tick after
        // becoming visible must establish a baseline instead of inheriting elapsed time from
        // before the app or the WebView was hidden.
        lastPositionMs = null
        accumulatedMs = 0L
    }

    fun onPlaybackProgress(position: Duration) {
        // Dropping the baseline while hidden or after firing means the next visible tick only sets
        // a new baseline and credits nothing.
        if (fired || !visible) {
            lastPositionMs = null
            return
        }

        val nextPositionMs = position.inWholeMilliseconds
        val previousPositionMs = lastPositionMs
        lastPositionMs = nextPositionMs

        // Only forward steps of 1..MAX_PROGRESS_STEP_MS count. For example, 3000 to 3400 credits
        // 400 ms. A seek from 3000 to 5000, a repeat or a rewind credits nothing, but the baseline
        // still moves to the new position.
        val elapsedMs = previousPositionMs
            ?.let { nextPositionMs - it }
            ?.takeIf { it in 1L..MAX_PROGRESS_STEP_MS }
            ?: return

        accumulatedMs += elapsedMs
        if (accumulatedMs >= dwell.inWholeMilliseconds) {
            fire()
        }
    }

    /**
     * Credits the final step up to completion when playback ends while visible. Requires a
     * progress baseline. Without a positive final position a full [MAX_PROGRESS_STEP_MS] step
     * is credited; a video shorter than the dwell qualifies against its own length.
     */
    fun onCompletedWhileVisible(finalPosition: Duration) {
        if (!visible || fired) return

        val minimumEligibleMs = dwell.inWholeMilliseconds
        val baselineMs = lastPositionMs ?: return
        // With a dwell of 2000 and a final position of 1500, the target becomes 1500.
        val eligibleVideoDurationMs = if (finalPosition.isPositive()) {
            minOf(minimumEligibleMs, finalPosition.inWholeMilliseconds)
        } else {
            minimumEligibleMs
        }

        // With a baseline of 1200 and a final position of 1500, a 300 ms step is credited.
        val finalStepMs = if (finalPosition.isPositive()) {
            (finalPosition.inWholeMilliseconds - baselineMs)
                .takeIf { it in 1L..MAX_PROGRESS_STEP_MS }
                ?: 0L
        } else {
            MAX_PROGRESS_STEP_MS
        }

        if (accumulatedMs + finalStepMs >= eligibleVideoDurationMs) {
            fire()
        }
    }

    private fun fire() {
        // Keeps emission to a single event even if both progress and completion reach the dwell.
        if (fired) return
        fired = true
        _qualified.tryEmit(Unit)
    }

    private companion object {
        const val MAX_PROGRESS_STEP_MS: Long = 1_000L
    }
}
