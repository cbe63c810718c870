/*
 * Serves as the WebView client for an MRAID creative. It screens main-frame navigations and passes
 * allowed URLs to the external link handler only after a recorded user touch, then reports the
 * outcome through telemetry and a clickthrough event. It times the HTML load and the first paint
 * from the most recent markPageLoadStarted call, reporting each at most once per start. Main-frame
 * load failures and render-process crashes are published through StateFlows and mark the renderer
 * unrecoverable, and a crash also invokes the supplied destroy callback.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Set to true on the first onPageFinished and never reset by this class, so a later reload
     * does not clear it.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()
    /**
     * The one extra buffer slot lets tryEmit hand a clickthrough to a slow collector without
     * suspending; a further click while that slot is still full is dropped.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()

    // Render phase timing: HTML load (until page finished) and HTML paint (until first commit visible).
    private var pageLoadStartMs: Long? = null
    /**
     * These flags limit each timing metric to one report per markPageLoadStarted call.
     */
    private var htmlLoadReported = false
    private var htmlPaintReported = false

    /**
     * Call this before the load begins: while pageLoadStartMs is null, neither timing is reported.
     * Clearing both flags lets a new load be timed again.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlLoadReported = false
        htmlPaintReported = false
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations return false, so the WebView loads them in place without the scheme
        // or touch checks.
        if (!request.isForMainFrame) return false
        val rawUrl = request.url.toString()
        // A null result means the policy rejects the URL, and the navigation is cancelled.
        val targetUrl = RendererClickUrlPolicy.toExternalUrl(rawUrl)
        if (targetUrl == null) {
            logger.w("Blocking renderer navigation with unsupported URL (${rawUrl.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", "disallowed_scheme")
            rendererTelemetry.track("renderer_click_blocked", "disallowed_scheme")
            return true
        }
        // Navigations with no preceding touch are blocked, so only touch-initiated navigations
        // reach the link handler.
        if (!touchTracker.wasTouched()) {
            logger.w("Blocking renderer navigation without user touch (${rawUrl.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", "user_activation_required")
            rendererTelemetry.track("renderer_click_blocked", "user_activation_required")
            return true
        }

        // The handler returns a Result; the click is tracked and clickthroughEvent emitted only
        // when it succeeds.
        externalLinkHandler.invoke(targetUrl)
            .onSuccess {
                rendererTelemetry.trackWebViewClick(targetUrl, touchTracker.millisSinceLastTouch())
                _clickthroughEvent.tryEmit(Unit)
            }
            .onFailure { throwable ->
                logger.e("Failed to open external URL (${targetUrl.toLogUrlSummary()})", throwable)
                rendererTelemetry.track(
                    "method_renderer_navigation_denied",
                    "external_open_failed",
                )
            }

        // Returning true in every outcome stops the WebView from ever loading a main-frame URL
        // itself.
        return true
    }

    /**
     * This string-based callback blocks every navigation, subframes included, without consulting
     * the URL policy or the touch tracker.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        _isPageLoaded.value = true
        // onPageFinished can fire more than once, but only the first call after
        // markPageLoadStarted is reported.
        reportHtmlLoad()

        logger.d("onPageFinished ${url.toLogUrlSummary()}")
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    @VisibleForTesting
    fun reportHtmlPaint() {
        // For example, a start at 1000 ms of uptime and a visible commit at 1250 ms report 250 ms;
        // a negative difference is clamped to 0.
        val startMs = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            durationMs = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0L),
        )
    }

    @VisibleForTesting
    fun reportHtmlLoad() {
        val startMs = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track(
            "renderer_html_load_ms",
            durationMs = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0L),
        )
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        val description = error.description.toString()
        val url = request.url.toString()
        handleLoadError(description = description, url = url, isMainFrame = request.isForMainFrame, errorCode = error.errorCode)
    }

    /**
     * This overload has no request, so every error it receives is treated as a main-frame failure
     * and no errorCode is passed.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        handleLoadError(description = description, url = failingUrl, isMainFrame = true)
    }

    @RequiresApi(26)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The error is stored before the flag is raised, so a collector reacting to
        // hasUnrecoverableError can already read lastLoadError.
        _lastLoadError.value = RendererError.RenderProcessGone(rendererName = "MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()

        // Returning true tells WebView the crash is handled by the app.
        return true
    }

    private fun handleLoadError(
        description: String,
        url: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        // A main-frame failure overwrites lastLoadError and marks the renderer unrecoverable. A
        // subresource failure only logs and records telemetry, leaving both flows untouched.
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(rendererName = "MraidWebView", description = description, url = url, errorCode = errorCode).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description (${url.toLogUrlSummary()})")
        } else {
            logger.w(
                "Optional creative subresource failed to load, but the ad can usually still render: $description (${url.toLogUrlSummary()})"
            )
            rendererTelemetry.track(
                "renderer_subresource_failure",
                reason = "android.webkit",
                statusCode = errorCode,
            )
        }
    }
}
