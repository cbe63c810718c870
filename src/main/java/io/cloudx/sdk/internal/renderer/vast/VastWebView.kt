/*
 * Hosts a VAST player page in a WebView and lets the SDK drive it. Setup in the constructor and
 * init block wires a client that owns page-load state and serves media from a `cloudx_vast` cache
 * folder, plus touch tracking. `loadVideoHtml` suspends until that client reports the page loaded
 * or failed unrecoverably. Playback events arrive through `registerBridge` and commands go out as
 * JavaScript. After `destroy`, which the client can also trigger, the shared `isDestroyed` flag
 * turns script calls and end-card loads into no-ops.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val isFullscreen: Boolean = true,
) : BaseWebView(context) {

    companion object {
        const val TAG = "VastWebView"

        const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

        fun mediaUrlFor(file: File): String =
            "https://appassets.androidplatform.net$MEDIA_PATH_PREFIX${file.name}"
    }

    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    /**
     * Fullscreen waits 3000 ms before the OMID flush, any other mode 1000 ms.
     */
    override val omidFlushDelayMs: Long = if (isFullscreen) 3_000L else 1_000L

    private val touchTracker = RendererTouchTracker(timeProvider)

    /**
     * The client's unusable-WebView callback goes through this class's `destroy`, so the
     * `isDestroyed` guard is set on that path too.
     */
    private val webViewClientImpl = VastWebViewClient(
        logger = logger,
        mediaRequestHandler = VastMediaRequestHandler(File(context.cacheDir, "cloudx_vast")),
        destroyUnusableWebView = { destroy() },
        rendererTelemetry = rendererTelemetry,
        touchTracker = touchTracker,
        timeProvider = timeProvider,
    )

    private var isDestroyed = false

    init {
        run {
            scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false

            with(settings) {
                setSupportZoom(false)
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = false
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                // With no gesture required, `startVideo` can begin playback without a tap.
                mediaPlaybackRequiresUserGesture = false
            }
            setBackgroundColor(Color.BLACK)
            installRendererTouchTracking(touchTracker)

            webViewClient = webViewClientImpl
            // The view stays hidden until other code makes it visible.
            visibility = GONE
        }
    }

    /**
     * Whether the current page has finished loading.
     */
    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

    /**
     * The tracker is reset only when a handler is installed, so touches recorded earlier are not
     * counted against the end card. Passing null just removes the handler.
     */
    fun setEndCardNavigationHandler(handler: ((String, Long) -> Boolean)?) {
        if (handler != null) {
            touchTracker.reset()
        }
        webViewClientImpl.endCardNavigationHandler = handler
    }

    fun isBridgeSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * Install a bridge scoped to the app-assets origin. Messages from subframes are ignored.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: VastBridge): Boolean {
        if (!isBridgeSupported()) {
            logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
            return false
        }

        // Only pages from the app-assets origin can post to this listener. Subframe messages and
        // messages with null data never reach the bridge.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXVASTBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) {
                logger.w("Ignoring VAST bridge message from subframe")
                return@addWebMessageListener
            }
            message.data?.let(bridge::postMessage)
        }
        return true
    }

    /**
     * Load the VAST harness HTML and wait until the page has loaded or failed unrecoverably.
     */
    suspend fun loadVideoHtml(html: String): CXResult<Unit> = withContext(Dispatchers.Main) {
        try {
            // This is marked before the load call so the client's state belongs to this load
            // before any of its callbacks arrive.
            webViewClientImpl.markPageLoadStarted()
            loadDataWithDefaultBaseUrl(html)
        } catch (c: CancellationException) {
            throw c
        } catch (cause: Exception) {
            logger.e("Failed to load VAST harness HTML: $cause")
            return@withContext RendererError
                .LoadCallFailed("VastWebView", cause)
                .toCloudXError()
                .toFailure()
        }

        // This suspends until either flow turns true. If both are true together, `loaded` wins and
        // the result is success.
        val outcome = combine(
            webViewClientImpl.isPageLoaded,
            webViewClientImpl.hasUnrecoverableError,
        ) { loaded, failed -> loaded to failed }
            .first { (loaded, failed) -> loaded || failed }
        if (!outcome.first) {
            // The client's recorded error is preferred, with a generic unrecoverable-WebView error
            // as the fallback.
            return@withContext (webViewClientImpl.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError())
                .toFailure()
        }
        Unit.toSuccess()
    }

    /**
     * Swap the WebView's document to the end card.
     */
    fun loadEndCardHtml(html: String) {
        if (isDestroyed) return
        // Unlike the video page, the end card load is not awaited.
        webViewClientImpl.clearPageLoadTiming()
        loadDataWithDefaultBaseUrl(html)
    }

    // --- Playback control (JS bridge into the player) -------------------------

    fun startVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")

    fun pauseVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")

    fun resumeVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")

    fun setVideoMuted(muted: Boolean) {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")
    }

    /**
     * The result callback is null, so script results are discarded. The `window.__cloudxVast &&`
     * guard in each script makes the call a no-op when the player object is not defined.
     */
    private fun runJavaScript(script: String) {
        if (isDestroyed) return
        evaluateJavascript(script, null)
    }

    override fun destroy() {
        // A second call, for example from the client callback after a normal teardown, returns
        // before `super.destroy()` runs again.
        if (isDestroyed) return
        isDestroyed = true
        super.destroy()
    }
}
