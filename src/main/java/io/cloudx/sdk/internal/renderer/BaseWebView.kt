package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Base [WebView] for all CloudX rendered ads. Defers [destroy] so OMID has a chance to flush
 * pending activity; teardown ordering lives in the overridden `destroy()`.
 */
open class BaseWebView(
    context: Context,
) : WebView(context.applicationContext) {

    private var destroyScheduled = false

    /**
     * How long to delay [destroy] after the WebView has been detached. Default
     * [DEFAULT_OMID_FLUSH_DELAY_MS]; full-screen WebViews can override it, e.g. with
     * [FULLSCREEN_OMID_FLUSH_DELAY_MS].
     */
    protected open val omidFlushDelayMs: Long = DEFAULT_OMID_FLUSH_DELAY_MS

    override fun destroy() {
        // Calls after the first return early, so the delayed super.destroy() is posted at most
        // once per instance.
        if (destroyScheduled) return
        destroyScheduled = true
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()

        // Delay actual destroy so OMID can flush verification events.
        Handler(Looper.getMainLooper()).postDelayed({
            super.destroy()
        }, omidFlushDelayMs)
    }

    companion object {
        /** Default grace before the actual [WebView.destroy]. */
        const val DEFAULT_OMID_FLUSH_DELAY_MS = 1_000L

        /** Longer grace for full-screen WebViews. */
        const val FULLSCREEN_OMID_FLUSH_DELAY_MS = 3_000L
    }
}
