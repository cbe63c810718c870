package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import kotlin.time.Duration

/**
 * Presents the renderer's [MraidWebView] fullscreen and returns the resulting [AdRenderState].
 */
internal interface FullscreenPresenter {
    /**
     * Suspends until presentation ends in a render state. onFullscreenPresented may be null.
     */
    suspend fun present(
        context: Context,
        webView: MraidWebView,
        renderStartTimeoutMs: Duration,
        onFullscreenPresented: (() -> Unit)?,
    ): AdRenderState
}
