package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlinx.coroutines.delay

/** Waits [timeout]; if the video has not completed by then, the escape hatch becomes visible. */
internal class EscapeHatchTimer(
    private val timeout:Duration,
    private val ad: VastFullscreenAd,
) {
    suspend operator fun invoke() {
        delay(timeout)
        // Checked only once, after the full delay; a completed video keeps the hatch hidden, and
        // copy leaves other fields unchanged.
        if (!ad.videoCompleted) ad.uiState.value = ad.uiState.value.copy(escapeHatchVisible = true)
    }
}
