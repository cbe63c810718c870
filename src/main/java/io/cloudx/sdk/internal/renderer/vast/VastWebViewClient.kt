package io.cloudx.sdk.internal.renderer.vast

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [WebViewClient] for the VAST HTML player [WebView]:
 *
 * - **Navigation** – [shouldOverrideUrlLoading] never loads a main-frame navigation in the
 *   ad WebView; it is either denied or handed to [endCardNavigationHandler] to open externally.
 * - **Errors** – [onReceivedError] flips [hasUnrecoverableError] for main-frame failures;
 *   [onRenderProcessGone] destroys the unusable WebView and is reported via
 *   [hasUnrecoverableError] so the harness consumer can recreate.
 * - **Readiness** – [onPageFinished] flips [isPageLoaded].
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    // Page-paint timing: [markPageLoadStarted] / [clearPageLoadTiming] bracket a page load;
    // this tracks load->paint/finish only.
    private var pageLoadStartMs: Long? = null
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Both flags are reset so each marked load reports paint and load once; isPageLoaded is not
     * reset here.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /**
     * Leaves the reported flags alone; later paint or finish callbacks report nothing until the
     * next mark.
     */
    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    /**
     * Legacy URL-based navigation callback. No user activation is available here, so every
     * navigation is denied.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Fail closed.
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track(
            "method_renderer_navigation_denied",
            "legacy_callback",
        )
        // Returning true keeps the WebView from loading the URL.
        return true
    }

    /**
     * Routes main-frame navigations through the click gate: a URL accepted by
     * [RendererClickUrlPolicy] after a verified touch is handed to [endCardNavigationHandler]
     * to open externally. Every denial is logged and tracked; a main-frame navigation never
     * loads in the ad WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subresources return false so the WebView loads them itself; they still pass through
        // shouldInterceptRequest.
        if (!request.isForMainFrame) return false // subresources are the handler's business
        val handler = endCardNavigationHandler
        return when {
            handler == null -> {
                // With no handler set, every main-frame navigation is denied as disallowed_scheme,
                // whatever its URL, and no renderer_click_blocked is tracked.
                denyNavigation("disallowed_scheme", trackClickBlocked = false)
                true
            }

            else -> {
                val externalUrl = RendererClickUrlPolicy.toExternalUrl(request.url.toString())
                when {
                    externalUrl == null -> {
                        denyNavigation("disallowed_scheme", trackClickBlocked = true)
                        true
                    }

                    // The URL policy is checked before the touch, so a rejected URL is reported as
                    // disallowed_scheme even when the user did touch.
                    !touchTracker.wasTouched() -> {
                        denyNavigation("user_activation_required", trackClickBlocked = true)
                        true
                    }

                    // The handler gets the last touch time; a false return means it could not open
                    // the URL, and the navigation is still blocked.
                    !handler(externalUrl, touchTracker.lastTouchAtMs()) -> {
                        denyNavigation("external_open_failed", trackClickBlocked = true)
                        true
                    }

                    else -> {
                        // Opened externally; the ad WebView never loads it.
                        true
                    }
                }
            }
        }
    }

    /** Opens an accepted click-through URL externally; returns whether it was opened. */
    var endCardNavigationHandler: ((externalUrl: String, lastTouchAtMs: Long) -> Boolean)? = null

    /**
     * The reason string is both logged and sent as the telemetry value; renderer_click_blocked is
     * added only when asked.
     */
    private fun denyNavigation(reason: String, trackClickBlocked: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track(
            "method_renderer_navigation_denied",
            reason,
        )
        if (trackClickBlocked) {
            rendererTelemetry.track(
                "renderer_click_blocked",
                reason,
            )
        }
    }

    /** Hands every request to [VastMediaRequestHandler]. */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        mediaRequestHandler.handle(request)

    /**
     * Paint timing uses the first visible commit; repeats in the same load are dropped by
     * htmlPaintReported.
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    /** Flips [isPageLoaded] once the page finishes loading. */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Set on every finish; nothing in this class sets it back to false.
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished")
    }

    /** Emit `renderer_html_paint_ms` once per load (load->paint). */
    @VisibleForTesting
    fun reportHtmlPaint() {
        // With no start mark, or after clearPageLoadTiming, nothing is reported.
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    /** Emit `renderer_html_load_ms` once per load (load->finish). */
    @VisibleForTesting
    fun reportHtmlLoad() {
        val start = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track(
            "renderer_html_load_ms",
            durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    /** Legacy error callback; treated as a main-frame failure. */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The legacy callback gives no request, so it is always treated as main frame and carries
        // no error code.
        handleLoadError(description = description, mainFrame = true)
    }

    /**
     * Main-frame errors flip [hasUnrecoverableError] (the harness cannot proceed);
     * subresource errors are counted as `renderer_media_load_failure`.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        handleLoadError(
            description = error.description.toString(),
            mainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    private fun handleLoadError(
        description: String,
        mainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        if (mainFrame) {
            // lastLoadError is set before hasUnrecoverableError so a collector reacting to the
            // error flag can already read the cause.
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "VastWebView",
                description = description,
                url = "(vast harness)",
                errorCode = errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            // Subresource failure; non-fatal for the harness itself.
            logger.e("VAST media subresource failed to load: $description")
            rendererTelemetry.track(
                "renderer_media_load_failure",
                reason = "android.webkit",
                statusCode = errorCode,
            )
        }
    }

    /**
     * Non-2xx from a subresource request. A `416` is logged and ignored; other statuses
     * are counted as `renderer_media_load_failure`. Main-frame HTTP errors are ignored here.
     */
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) return
        // Only subresource 416 responses reach here; they are logged at debug level and never
        // counted as failures.
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            logger.d("VAST media range probe answered 416 (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            "renderer_media_load_failure",
            reason = "android.webkit.http",
            statusCode = errorResponse.statusCode,
        )
    }

    /**
     * The renderer process is gone and the WebView is dead; destroy it and surface
     * [hasUnrecoverableError] so the harness consumer can recreate.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Same order as the main-frame path: error first, then flag, then destroy the WebView.
        _lastLoadError.value = RendererError.RenderProcessGone("VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        // Runs after both flows are updated, so consumers see the failure even if destruction has
        // side effects.
        destroyUnusableWebView()
        // Handled: returning false would let the system kill the app process.
        return true
    }

    private companion object {
        /** HTTP 416 "Range Not Satisfiable". */
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
