package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import java.util.concurrent.atomic.AtomicInteger

/**
 * JavaScript bridge for autoplay policy mute diagnostics on inline MRAID HTML5 video.
 * Debug telemetry is emitted via native methods exposed here.
 */
internal class InlineVideoMuteBridge(
    rendererTelemetry: RendererTelemetry,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    @Volatile
    private var telemetry: RendererTelemetry? = rendererTelemetry

    /** Caps unmute_denied telemetry events per instance. */
    private val unmuteDeniedCount = AtomicInteger(0)

    /**
     * WebView calls this on a background thread, hence the atomic counter, the volatile field and
     * the post to mainHandler.
     */
    @JavascriptInterface
    @Suppress("UNUSED")
    fun onUnmuteDenied() {
        val deniedSoFar = unmuteDeniedCount.incrementAndGet()
        // Counts keep rising past the cap, but only the first eight denials are tracked.
        if (deniedSoFar > MAX_UNMUTE_DENIED_PER_INSTANCE) return
        // Read once so a concurrent detach can't clear it mid-call. An event already posted still
        // fires after detach.
        val sink = telemetry ?: return
        mainHandler.post {
            sink.track(
                "method_renderer_inline_video_unmute_denied",
                category = "inline_video_unmute_unauthorized",
            )
        }
    }

    /** Releases the telemetry reference when the owning view is torn down. */
    fun detach() {
        telemetry = null
    }

    companion object {
        /** JS bridge name. */
        const val NAME = "clxInlineVideoMute"

        const val TAG = "InlineVideoMuteBridge"

        /** Maximum number of denial events reported per bridge instance. */
        const val MAX_UNMUTE_DENIED_PER_INSTANCE = 8
    }
}
