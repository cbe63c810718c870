package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import kotlin.time.Duration

/**
 * Presents the renderer's [MraidWebView] fullscreen and suspends until the presentation ends.
 */
internal interface FullscreenPresenter {
    /**
     * Suspends until the presentation ends; onVisible runs once the container is on screen.
     */
    suspend fun present(
        context: Context,
        view: MraidWebView,
        closeButtonDelay: Duration,
        onVisible: () -> Unit,
    )
}
