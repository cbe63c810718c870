package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Telemetry watchdog for a fullscreen MRAID ad: reports a creative that never signals ready
 * after its page loaded, one that becomes ready only after show(), and a visible ad whose
 * impression has not fired by the time the close button appears.
 */
internal class MraidFullscreenWatchdog(
    private val scope: CoroutineScope,
    private val closeDelay: Duration,
    private val telemetry: RendererTelemetry,
    private val readyTimeout: Duration = 10.seconds,
) {
    private var readyJob: Job? = null
    private var impressionJob: Job? = null
    private var ready = false

    fun onLoadStarted() {
        readyJob?.cancel()
        readyJob = scope.launch {
            delay(readyTimeout)
            if (!ready) telemetry.track("renderer_mraid_ready_timeout")
        }
    }

    fun onLoadFailed() {
        readyJob?.cancel()
    }

    fun onMraidReady(showCalled: Boolean) {
        ready = true
        readyJob?.cancel()
        if (showCalled) telemetry.track("renderer_mraid_ready_after_show")
    }

    fun onShowCalled() {
        if (!ready) telemetry.track("renderer_mraid_show_before_ready")
    }

    fun onAdVisible(impressionFired: Boolean) {
        if (impressionFired) return
        impressionJob?.cancel()
        impressionJob = scope.launch {
            delay(closeDelay)
            telemetry.track("renderer_impression_not_fired", durationMs = closeDelay.inWholeMilliseconds)
        }
    }

    fun onImpression() {
        impressionJob?.cancel()
    }

    fun onPresentationEnded() {
        impressionJob?.cancel()
    }

    fun destroy() {
        readyJob?.cancel()
        impressionJob?.cancel()
    }
}
