/*
 * Hosts an MRAID ad creative in an MraidWebView, turning the creative's bridge calls into listener
 * callbacks and telemetry and pushing host state back to the page as guarded calls on
 * window.mraid._internal. Construction registers the bridge, starts watching the page-load flow
 * and subscribes to configuration changes. Once the page loads, the manager leaves LOADING, sends
 * positions when the view has a size, replays viewability and exposure cached during loading and
 * tries to release the creative-ready event. Layout changes keep current position, max size and
 * size-change events in step, and audio volume is tracked only while viewable. cleanup unregisters
 * everything, marks the state HIDDEN and cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.common.ViewScreenGeometry
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Implements MraidBridgeHandler so the bridge built below can call back into onOpen, onClose and
 * the other overrides. placementType decides whether close, unload and orientation requests are
 * honoured (INTERSTITIAL) or rejected or ignored (INLINE).
 */
internal class MraidManager(
    private val context: Context,
    private val webView: MraidWebView,

    // External
    private val externalLinkHandler: ExternalLinkHandler,
    private val listener: MraidManagerListener,

    // Config
    private val placementType: MraidPlacementType = MraidPlacementType.INLINE,

    // Infra
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MraidManager"),
    mainHandler: Handler = Handler(Looper.getMainLooper()),

    // Telemetry
    private val rendererTelemetry: RendererTelemetry,
) : MraidBridgeHandler {

    private val logger = CXLogger.forComponent("MraidManager")
    /**
     * The bridge reaches the WebView through a lambda and reports to this manager; it is
     * registered with the WebView in init.
     */
    private val bridge = MraidBridge(
        listener = this,
        webViewProvider = { webView },
        mainHandler = mainHandler,
        rendererTelemetry = rendererTelemetry
    )

    // MRAID spec states
    // Tracks loading lifecycle from initial construction until WebView reports a page load.
    private val _state = MutableStateFlow(MraidState.LOADING)
    /**
     * Read-only view of the lifecycle state; outside code can observe it, but only updateState
     * changes it.
     */
    val state: StateFlow<MraidState> = _state.asStateFlow()

    /**
     * Decides when markReady may be sent. It is told when the renderer is prepared, and each check
     * is given whether a default position has been sent.
     */
    private val creativeReadyGate = CreativeReadyGate()
    /**
     * Holds the latest viewability and exposure so markRendererLoadComplete can replay them; both
     * update methods write it even while LOADING.
     */
    private val cachedSignals = CachedMraidSignals()
    val isCreativeReady: StateFlow<Boolean> = creativeReadyGate.creativeReadySent

    /**
     * Set by the first setDefaultPosition call and cleared only by cleanup, so the default
     * position is sent once per manager lifetime.
     */
    private var hasSentDefaultPosition = false
    /**
     * Last screen size sent by pushScreenMetrics, so a configuration change that leaves the dp
     * size unchanged sends nothing.
     */
    private var lastPushedScreenSizeDp: Pair<Int, Int>? = null
    /** Last position size (dp) sent to the creative. */
    private var lastSentPositionSizeDp: Pair<Int, Int>? = null

    // Position tracking after the WebView receives a non-zero layout
    private var positionLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Forwards each volume reading to the creative as onAudioVolumeChange;
     * updateAudioVolumeTracking starts and stops it.
     */
    private val audioVolumeTracker = AudioVolumeTracker(context, mainHandler) { volume ->
        runMraidInternalJavaScript("onAudioVolumeChange", volume.toString())
    }

    private val screenMetricsCallback = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            // Re-measures the window on every configuration change; pushScreenMetrics drops the
            // update when the dp size is unchanged.
            pushScreenMetrics()
        }

        override fun onLowMemory() {}
    }

    init {
        // The component callback registered after this is undone in cleanup.
        webView.registerBridge(bridge)
        observeWebViewLoad()
        context.registerComponentCallbacks(screenMetricsCallback)
    }

    private fun observeWebViewLoad() {
        // Collects until cleanup cancels the scope. Every true emission calls
        // markRendererLoadComplete, which ignores all calls after the first because the state has
        // already left LOADING.
        scope.launch {
            webView.isPageLoaded.collect { isLoaded ->
                if (isLoaded) {
                    markRendererLoadComplete()
                }
            }
        }
    }

    /**
     * Marks the renderer-prepared phase after the HTML has loaded and injected JS is available.
     */
    internal fun markRendererLoadComplete() {
        // Guard against duplicate calls
        if (_state.value != MraidState.LOADING) return

        // Transition out of LOADING without notifying the creative.
        updateState(MraidState.DEFAULT, notifyCreative = false)

        // State moves to DEFAULT before the cached viewability is replayed, so
        // updateAudioVolumeTracking, which will not start while LOADING, can start the tracker
        // now. Positions are sent at once if the view already has a size; otherwise the layout
        // listener sends them later.
        updatePositionsWhenLaidOut()

        // Restore signals that may have arrived while the page was still loading
        cachedSignals.lastViewability?.let { updateViewability(it) }
        cachedSignals.lastExposure?.let { updateExposure(it) }

        listener.onMraidReady()

        // If the gate refuses markReady here, the call at the end of every updatePositions retries
        // it after later layouts.
        creativeReadyGate.markRendererPrepared()
        fireCreativeReadyEventIfReady()
        logger.d("MRAID renderer load complete")
    }

    /**
     * The creative learns of the change through onStateChange, with the state value passed as a
     * quoted JS string. notifyCreative=false is used for the internal moves out of LOADING and
     * into HIDDEN.
     */
    private fun updateState(newState: MraidState, notifyCreative: Boolean = true) {
        _state.value = newState
        if (notifyCreative) {
            runMraidInternalJavaScript(
                "onStateChange",
                newState.value.toJavaScriptArgument()
            )
        }
        logger.d("State changed to $newState")
    }

    override fun onOpen(url: String) {
        logger.d("mraid.open(${url.toLogUrlSummary()})")

        // Checks run in order, URL policy first and user touch second, so an unsupported URL is
        // reported as such even without a touch. A null result means the URL is not allowed.
        val normalizedUrl = RendererClickUrlPolicy.toExternalUrl(url)
        if (normalizedUrl == null) {
            logger.w("Blocking mraid.open() with unsupported URL (${url.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_mraid_open_denied", "disallowed_scheme")
            rendererTelemetry.track("renderer_click_blocked", "disallowed_scheme")
            reportMraidError("Unsupported URL", "open")
            return
        }

        if (!webView.wasTouched()) {
            logger.w("Blocking mraid.open() without user touch")
            rendererTelemetry.track("method_renderer_mraid_open_denied", "user_activation_required")
            rendererTelemetry.track("renderer_click_blocked", "user_activation_required")
            reportMraidError("Open requires a user click", "open")
            return
        }

        // Click telemetry and the listener fire only when the link handler succeeds. A failure is
        // logged, tracked and reported to the creative as an error on the open action.
        externalLinkHandler(normalizedUrl).onSuccess {
            rendererTelemetry.trackWebViewClick(normalizedUrl, webView.millisSinceLastTouch())
            listener.onMraidOpenUrl(normalizedUrl)
        }.onFailure { error ->
            logger.e("Failed to open external URL (${normalizedUrl.toLogUrlSummary()})", error)
            rendererTelemetry.track("method_renderer_mraid_open_denied", "external_open_failed")
            reportMraidError("Failed to open URL", "open")
        }
    }

    override fun onClose() {
        logger.d("mraid.close()")

        // The creative cannot close an inline ad, so the request becomes an MRAID error event;
        // interstitials pass it to the listener.
        when (placementType) {
            MraidPlacementType.INLINE -> {
                val message = "Close is not supported"
                rendererTelemetry.track("method_renderer_mraid_close_rejected")
                reportMraidError(message, "close")
            }
            MraidPlacementType.INTERSTITIAL -> {
                listener.onMraidClose()
            }
        }
    }

    override fun onUnload() {
        logger.d("mraid.unload()")

        // Unload follows the same rule as close, and for interstitials it also ends in
        // onMraidClose.
        when (placementType) {
            MraidPlacementType.INLINE -> {
                val message = "Unload is not supported"
                rendererTelemetry.track("method_renderer_mraid_unload_rejected")
                reportMraidError(message, "unload")
            }
            MraidPlacementType.INTERSTITIAL -> {
                listener.onMraidClose()
            }
        }
    }

    override fun onContentError(mediaType: String, src: String, error: String) {
        val srcSummary = src.toLogUrlSummary()
        // Failed images are logged as warnings and other media as errors, and only the length of
        // the error text is logged. Telemetry and the listener receive every case, and the
        // listener gets the full error.
        when (mediaType) {
            "image", "image-source" -> {
                logger.w("Optional creative asset failed to load, but the ad can usually still render: mediaType=$mediaType, src=$srcSummary, errorLength=${error.length}")
            }
            else -> {
                logger.e("Creative content error: mediaType=$mediaType, src=$srcSummary, errorLength=${error.length}")
            }
        }
        rendererTelemetry.track("renderer_media_load_failure")
        listener.onMraidContentError(mediaType, src, error)
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        logger.d("mraid.setOrientationProperties(allowOrientationChange=$allowOrientationChange, forceOrientation=$forceOrientation)")
        // Orientation requests matter only for interstitials; inline placements just log them.
        when (placementType) {
            MraidPlacementType.INLINE -> {
                logger.d("setOrientationProperties ignored for inline placement")
            }
            MraidPlacementType.INTERSTITIAL -> {
                listener.onMraidOrientationProperties(allowOrientationChange, forceOrientation)
            }
        }
    }

    override fun onUnsupportedFeature(feature: String) {
        // Only expand, resize and useCustomClose are tracked; any other feature returns here
        // without logging or telemetry.
        val eventName = when (feature) {
            "expand" -> "renderer_mraid_expand_error"
            "resize" -> "renderer_mraid_resize_error"
            "useCustomClose" -> "method_renderer_mraid_custom_close_ignored"
            else -> return
        }

        logger.d("Unsupported MRAID feature invoked by creative: $feature (${placementType})")
        rendererTelemetry.track(eventName, placementType.value)
    }

    /**
     * Order matters: dispose is sent first, and the false viewability also stops the audio tracker
     * and sends a null volume. cachedSignals is reset after those updates so their values are not
     * kept. The HIDDEN state keeps markRendererLoadComplete from running again, and cancelling the
     * scope stops the page-load collector.
     */
    fun cleanup() {
        logger.d("Cleaning up MRAID manager")
        context.unregisterComponentCallbacks(screenMetricsCallback)
        runMraidInternalJavaScript("dispose")
        updateViewability(false)
        updateExposure(ViewExposure.none)
        audioVolumeTracker.stop()
        removePositionLayoutListener()
        creativeReadyGate.reset()
        hasSentDefaultPosition = false
        lastPushedScreenSizeDp = null
        lastSentPositionSizeDp = null
        cachedSignals.reset()
        updateState(MraidState.HIDDEN, notifyCreative = false)
        scope.cancel()
    }

    private fun pushScreenMetrics() {
        val density = displayDensity()
        val screenSize = currentScreenSizeDp(density)
        if (screenSize == lastPushedScreenSizeDp) return
        lastPushedScreenSizeDp = screenSize

        val (w, h) = screenSize
        runMraidInternalJavaScript("setScreenSize", "$w, $h")
        // Interstitials use the whole window as their max size; updatePositions keeps inline max
        // size equal to the view size.
        if (placementType == MraidPlacementType.INTERSTITIAL) {
            runMraidInternalJavaScript("setMaxSize", "$w, $h")
        }
        logger.d("Screen metrics updated after configuration change: ${w}x${h}dp")
    }

    /** Current window size in dp. */
    @SuppressLint("NewApi")
    private fun currentScreenSizeDp(density: Float): Pair<Int, Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // API 30 and up reads the current window bounds. Older versions use the real display size,
        // or the resources' metrics when there is no default display. Example: 1080 by 2400 px at
        // density 2.625 gives 411 by 914 dp, with fractions truncated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            val w = (bounds.width() / density).toInt()
            val h = (bounds.height() / density).toInt()
            return w to h
        }

        val metrics = DisplayMetrics()
        val display = windowManager.defaultDisplay
        if (display != null) {
            display.getRealMetrics(metrics)
        } else {
            metrics.setTo(context.resources.displayMetrics)
        }
        val w = (metrics.widthPixels / density).toInt()
        val h = (metrics.heightPixels / density).toInt()
        return w to h
    }

    /**
     * MRAID viewability changed.
     */
    fun updateViewability(isViewable: Boolean) {
        // Cached before sending so that a value arriving during LOADING, when the guarded call
        // finds no mraid functions, is replayed by markRendererLoadComplete.
        cachedSignals.lastViewability = isViewable
        runMraidInternalJavaScript("onViewableChange", isViewable.toString())
        updateAudioVolumeTracking(isViewable)
    }

    /**
     * MRAID exposure changed (viewable-area percentage).
     */
    fun updateExposure(exposure: ViewExposure) {
        // Cached for replay like viewability; rectangle values are converted to dp at the current
        // density.
        cachedSignals.lastExposure = exposure
        runMraidInternalJavaScript(
            "onExposureChange",
            exposure.toJavaScriptArgument(displayDensity())
        )
    }

    /**
     * A zero or negative density falls back to 1, so the pixel-to-dp divisions never divide by
     * zero.
     */
    private fun displayDensity(): Float =
        context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f

    /**
     * MRAID sizes and positions are device-independent pixels (dp).
     * Uses [ViewScreenGeometry] for screen coordinates.
     */
    private fun updatePositionsWhenLaidOut() {
        // Sends at once if the view is already attached and sized, then installs at most one
        // layout listener that resends after each later layout with a valid size. cleanup removes
        // it.
        if (webView.hasValidPositionSize()) {
            updatePositions()
        }

        if (positionLayoutListener != null) return

        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (webView.hasValidPositionSize()) {
                updatePositions()
            }
        }
        webView.addOnLayoutChangeListener(listener)
        positionLayoutListener = listener
    }

    private fun MraidWebView.hasValidPositionSize(): Boolean {
        // Updates wait until the view is attached and both dimensions are above zero.
        return isAttachedToWindow && width > 0 && height > 0
    }

    private fun updatePositions() {
        val location = IntArray(2)
        webView.getLocationOnScreen(location)

        // The position comes from the screen footprint, which takes the rotation into account (0
        // when the lookup returns null). Width and height use the unrotated view size.
        val rotation = ViewScreenGeometry.totalAxisAlignedRotationOf(webView) ?: 0
        val screen = ViewScreenGeometry.screenFootprintOf(
            location = location,
            width = webView.width,
            height = webView.height,
            rotation = rotation
        )
        val density = displayDensity()
        // Example: footprint left 105 px and top 300 px with a 640 by 100 px view at density 2
        // gives x 52, y 150, w 320, h 50.
        val x = (screen.left / density).toInt()
        val y = (screen.top / density).toInt()
        val w = (webView.width / density).toInt()
        val h = (webView.height / density).toInt()

        val sizeDp = w to h
        val previousLastSent = lastSentPositionSizeDp
        val isFirstSend = previousLastSent == null
        val sizeUnchanged = sizeDp == previousLastSent

        // On the first call lastSent is null, so the default position, current position and inline
        // setMaxSize go out, but not onSizeChange. A later call with the same size sends only
        // setCurrentPosition. A later call with a new size adds inline setMaxSize and
        // onSizeChange.
        if (!hasSentDefaultPosition) {
            hasSentDefaultPosition = true
            runMraidInternalJavaScript("setDefaultPosition", "$x, $y, $w, $h")
        }

        runMraidInternalJavaScript("setCurrentPosition", "$x, $y, $w, $h")

        // Inline placements resend max size when the size changes; interstitials get it from screen metrics.
        if (placementType == MraidPlacementType.INLINE && !sizeUnchanged) {
            // setMaxSize runs before fireCreativeReadyEventIfReady (see end of updatePositions()).
            runMraidInternalJavaScript("setMaxSize", "$w, $h")
        }

        if (!isFirstSend && !sizeUnchanged) {
            // Size changes are only reported after the first position send.
            runMraidInternalJavaScript("onSizeChange", "$w, $h")
        }
        // Recorded after the comparisons so the next call compares against this send.
        lastSentPositionSizeDp = sizeDp

        // Runs after setDefaultPosition, so the gate sees hasSentDefaultPosition as true.
        fireCreativeReadyEventIfReady()
    }

    /**
     * The guard turns the call into a no-op when mraid, its _internal object or the named function
     * is missing. argument is inserted as raw JavaScript, so callers quote strings with
     * toJavaScriptArgument first.
     */
    private fun runMraidInternalJavaScript(functionName: String, argument: String = "") {
        webView.runJavaScript(
            "if(window.mraid&&window.mraid._internal&&window.mraid._internal.$functionName){" +
                "window.mraid._internal.$functionName($argument);}"
        )
    }

    private fun updateAudioVolumeTracking(isViewable: Boolean) {
        // Viewable during LOADING neither starts nor stops the tracker; the cached value is
        // replayed after LOADING ends. Not viewable always stops it and sends a null volume.
        if (isViewable && _state.value != MraidState.LOADING) {
            audioVolumeTracker.start()
            return
        }

        if (!isViewable) {
            audioVolumeTracker.stop()
            runMraidInternalJavaScript("onAudioVolumeChange", "null")
        }
    }

    private fun removePositionLayoutListener() {
        // Clearing the field lets a later updatePositionsWhenLaidOut install a fresh listener.
        positionLayoutListener?.let(webView::removeOnLayoutChangeListener)
        positionLayoutListener = null
    }

    private fun fireCreativeReadyEventIfReady() {
        // The sent flag is recorded before markReady goes out, and canFire is passed whether a
        // default position has been sent.
        if (!creativeReadyGate.canFire(hasSentDefaultPosition)) return

        creativeReadyGate.markCreativeReadySent()
        runMraidInternalJavaScript("markReady")
    }

    /**
     * Both texts are quoted and escaped, giving for example onError('Close is not supported',
     * 'close').
     */
    private fun reportMraidError(message: String, action: String) {
        runMraidInternalJavaScript(
            "onError",
            "${message.toJavaScriptArgument()}, ${action.toJavaScriptArgument()}"
        )
    }
}


/**
 * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
 * doubled again. Example: it's is emitted as 'it\'s'.
 */
private fun String.toJavaScriptArgument(): String {
    val source = this

    // escape characters that could break out of the single-quoted JavaScript string
    val result = source.replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    return "'$result'"
}

private fun ViewExposure.toJavaScriptArgument(density: Float): String {
    val exposure = this
    // A null visible rectangle is sent as all zeros. Example: a rectangle of 10, 20, 200, 100 px
    // at density 2 is sent as x 5, y 10, width 100, height 50, and exposedPercentage is written as
    // its string form.
    val visibleRectangle = exposure.visibleRectangle ?: ViewExposure.VisibleRectangle(0, 0, 0, 0)

    val exposedPercentage = "\"exposedPercentage\":${exposure.exposedPercentage},"
    val x = "\"x\":${visibleRectangle.x.toDensityIndependentPixels(density)},"
    val y = "\"y\":${visibleRectangle.y.toDensityIndependentPixels(density)},"
    val width = "\"width\":${visibleRectangle.width.toDensityIndependentPixels(density)},"
    val height = "\"height\":${visibleRectangle.height.toDensityIndependentPixels(density)}"

    // null used for 'occlusionRectangles'
    return "{$exposedPercentage\"visibleRectangle\":{$x$y$width$height},\"occlusionRectangles\":null}"
}

private fun Int.toDensityIndependentPixels(density: Float): Int {
    val value = this
    // Truncates toward zero: 101 px at density 2 is 50.5 and is sent as 50.
    return (value / density).toInt()
}
