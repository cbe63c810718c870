package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Fullscreen (interstitial / rewarded) MRAID ad.
 *
 * Loads the markup into [mraidWebView], presents it through [presenter], tracks viewability
 * for the impression and reports the lifecycle to [listener] with exactly one terminal callback.
 */
internal class MraidFullscreenAd(
    private val context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    private val closeButtonDelay: Duration,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    /**
     * Rewarded ads ignore the creative's close() until the close delay has elapsed while the
     * ad is in the foreground.
     */
    private val isRewarded: Boolean,
    createMraidManager: (MraidManagerListener) -> MraidManager = { listener ->
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            listener = listener,
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = rendererTelemetry
        )
    },
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { scope ->
        mraidWebView.createViewabilityTracker(scope)
    },
    private val presenter: FullscreenPresenter = object : FullscreenPresenter {
        override suspend fun present(
            context: Context,
            view: MraidWebView,
            closeButtonDelay: Duration,
            onVisible: () -> Unit
        ) {
            MraidAdActivity.show(
                context,
                MraidPresentation(view, onVisible, closeButtonDelay, isRewarded, rendererTelemetry)
            )
        }
    },
    private val dismissContainer: () -> Boolean = MraidAdActivity.Companion::dismissCurrent,
    // Whether the presentation is in the foreground; the reward timer only runs while it is.
    private val foregroundSignal: StateFlow<Boolean> = MraidAdActivity.presentationForeground,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {
    // LOADING -> show() -> PRESENTING -> container visible -> VISIBLE; ERRORED after the
    // WebView died while visible.
    private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    private enum class PresentationTerminalEvent { DISMISSED, FAILED }

    // Main-immediate scope, so callbacks run on the main thread without a re-dispatch when already
    // there.
    private val scope = ThreadUtils.createMainImmediateScope("MraidFullscreenAd")
    private val logger = CXLogger.forComponent("MraidFullscreenAd")

    // Ensures the publisher receives exactly one terminal callback.
    private var terminalReported = false

    @Volatile private var phase = Phase.LOADING
    @Volatile private var destroyed = false
    @Volatile private var impressionFired = false

    // Cancelled when the ad ends or fails so no impression is delivered afterwards.
    private var impressionJob: Job? = null

    private val watchdog = MraidFullscreenWatchdog(scope, closeButtonDelay, rendererTelemetry)

    // Must be initialised before visibilityTracker, whose collectors call into mraidManager.
    private val mraidManager: MraidManager = createMraidManager(createMraidManagerListener())

    // Feeds viewability and exposure to MraidManager and qualifies the impression.
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope).also { tracker ->
        tracker.isViewable().onEach { mraidManager.updateViewability(it) }.launchIn(scope)
        tracker.exposure.onEach { mraidManager.updateExposure(it) }.launchIn(scope)
    }

    init {
        // The container is notified once the creative reports ready.
        mraidManager.isCreativeReady.onEach { ready ->
            if (ready) MraidAdActivity.markCreativeReady()
        }.launchIn(scope)
    }

    private val showCalled get() = phase != Phase.LOADING
    // Set once the close delay has elapsed while the ad was in the foreground.
    private var rewardEligible = false
    // ERRORED counts as shown, because it is reached only from VISIBLE.
    private val wasShown get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    private fun createMraidManagerListener(): MraidManagerListener = object : MraidManagerListener {
        override fun onMraidReady() {
            // The watchdog is told whether show() happened before the creative became ready.
            watchdog.onMraidReady(showCalled)
        }

        override fun onMraidOpenUrl(url: String) {
            listener.onClick()
        }

        override fun onMraidClose() {
            // Rewarded ads ignore the creative's close() until the reward is eligible.
            if (isRewarded && !rewardEligible) {
                logger.d("MRAID close gated -- reward not yet eligible")
                return
            }
            // Dismissing ends present(), which then reports DISMISSED.
            dismissContainer()
        }

        override fun onMraidOrientationProperties(
            allowOrientationChange: Boolean,
            forceOrientation: String
        ) {
            MraidAdActivity.setOrientationProperties(allowOrientationChange, forceOrientation)
        }

        override fun onMraidContentError(mediaType: String, src: String, error: String) {}
    }

    override fun load() {
        // Oversized markup is rejected before anything is loaded.
        val bytes = adm.toByteArray(Charsets.UTF_8)
        val admBytes = bytes.size
        // A true result means the markup was rejected, and the load fails without touching the
        // WebView.
        if (rendererTelemetry.trackAdmSizeRejection(admBytes)) {
            listener.onLoadError()
            return
        }
        // Wire WebView click events BEFORE loadHtml so no tap is missed.
        mraidWebView.clickthroughEvent.onEach { listener.onClick() }.launchIn(scope)

        watchdog.onLoadStarted()
        scope.launch {
            // The timeout covers both the advertising-ID lookup and loadHtml, and a null result
            // means it expired.
            val result = withTimeoutOrNull(LOAD_TIMEOUT) {
                val adInfo = advertisingIdProvider.getAdvertisingId()
                mraidWebView.loadHtml(
                    adm,
                    adInfo?.advertisingId ?: AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID,
                    adInfo?.isLimitAdTrackingEnabled ?: true,
                )
            }
            when (result) {
                null -> {
                    watchdog.onLoadFailed()
                    rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
                    listener.onLoadError()
                }
                is CXResult.Success<*> -> {
                    rendererTelemetry.track("renderer_creative_size_bytes", durationMs = admBytes.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    listener.onLoad()
                    // Post-load errors are watched only after a successful load.
                    observePostLoadError()
                }
                is CXResult.Failure -> {
                    watchdog.onLoadFailed()
                    emitRendererFailure(
                        rendererTelemetry,
                        result.error,
                        "renderer_load_failed",
                        "initial_load_failure"
                    )
                    listener.onLoadError()
                }
            }
        }
    }

    /**
     * Watches for an unrecoverable WebView error after load: reports it to telemetry and
     * resolves the current phase (failure callback before the ad is visible, dismissal once
     * it is).
     */
    private fun observePostLoadError(): Job = scope.launch {
        mraidWebView.hasUnrecoverableError.first { it }
        // After destroy() the error is not reported.
        if (destroyed) return@launch
        watchdog.destroy()
        impressionJob?.cancel()
        // Falls back to a generic unrecoverable error when the WebView recorded none.
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        emitRendererFailure(
            rendererTelemetry,
            error,
            "renderer_render_failed",
            "post_load_failure"
        )
        when (phase) {
            Phase.VISIBLE -> {
                phase = Phase.ERRORED
                // A successful dismiss makes present() return, and handlePresentationTerminalEvent
                // then sees ERRORED and delivers onHide. Without a container to dismiss, onHide is
                // delivered here.
                if (dismissContainer()) {
                    rendererTelemetry.track("renderer_fullscreen_crash_close")
                } else if (!terminalReported) {
                    terminalReported = true
                    listener.onHide()
                }
            }
            Phase.LOADING -> if (!terminalReported) {
                terminalReported = true
                deliverPhaseFailure()
            }
            Phase.PRESENTING -> {
                if (!terminalReported) {
                    terminalReported = true
                    deliverPhaseFailure()
                }
                // the failed creative must not stay on screen
                dismissContainer()
            }
            Phase.ERRORED -> Unit
        }
    }

    override fun show() {
        // show() acts only once; later calls are ignored.
        if (phase != Phase.LOADING) return
        phase = Phase.PRESENTING
        watchdog.onShowCalled()

        // The impression fires once the view qualifies (ViewabilityTracker).
        impressionJob = scope.launch {
            // Suspends until the tracker first reports a qualified impression.
            visibilityTracker.qualifiedImpression.first()
            // Set before the callbacks so destroy() and the watchdog know the impression was
            // counted.
            impressionFired = true
            mraidWebView.fireOmidImpression()
            watchdog.onImpression()
            listener.onImpression()
        }

        scope.launch {
            val event = try {
                presenter.present(
                    context,
                    mraidWebView,
                    closeButtonDelay,
                    ::onAdVisible
                )
                PresentationTerminalEvent.DISMISSED
            } catch (e: CancellationException) {
                // destroy() cancelled the scope mid-show: release the pending impression.
                impressionJob?.cancel()
                // Rethrown so the coroutine ends as cancelled and no terminal callback follows
                // destroy().
                throw e
            } catch (_: Throwable) {
                PresentationTerminalEvent.FAILED
            }

            // the ad is over -- a pending impression must not outlive it
            impressionJob?.cancel()
            watchdog.onPresentationEnded()
            handlePresentationTerminalEvent(event)
        }
    }

    /** Container became visible; starts the reward timer. */
    internal fun onAdVisible() {
        // Only the first visibility while PRESENTING counts; later or late calls change nothing.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        watchdog.onAdVisible(impressionFired)
        rendererTelemetry.track("renderer_render_success")
        listener.onShow()
        // onShow() is a publisher callback and may destroy the ad; if it did, no reward timer is
        // started.
        if (destroyed) return
        // A zero or negative delay makes the reward eligible at once.
        if (closeButtonDelay.isPositive()) {
            scope.launch {
                var remaining = closeButtonDelay
                if (!remaining.isPositive()) {
                    markRewardEligible()
                    return@launch
                }
                // The close delay counts only time spent in the foreground.
                foregroundSignal.first { it }
                while (true) {
                    val foregroundStartedAt = timeSource.markNow()
                    // A null result means the 'remaining' budget ran out with the presentation
                    // still in the foreground, so the reward becomes eligible.
                    if (withTimeoutOrNull(remaining) { foregroundSignal.first { !it } } == null) {
                        markRewardEligible()
                        return@launch
                    }
                    // Only the foreground stretch just ended is subtracted. For a 5 s delay with 3
                    // s in the foreground before backgrounding, 2 s remain, and the next stretch
                    // waits only those 2 s.
                    remaining -= foregroundStartedAt.elapsedNow()
                    if (!remaining.isPositive()) {
                        markRewardEligible()
                        return@launch
                    }
                    foregroundSignal.first { it }
                }
            }
        } else {
            markRewardEligible()
        }
    }

    private fun markRewardEligible() {
        // No reward becomes eligible once the ad is destroyed or has already ended.
        if (destroyed || terminalReported) return
        rewardEligible = true
        // Rewarded ads may be closed from now on.
        if (isRewarded) {
            MraidAdActivity.markCloseAllowed()
        }
    }

    /**
     * A dismissal after the container became visible ends the ad normally (onComplete only
     * when the reward is eligible, then onHide); anything else is a presentation failure.
     */
    private fun handlePresentationTerminalEvent(event: PresentationTerminalEvent) {
        if (destroyed || terminalReported) return
        terminalReported = true
        // The WebView died while visible, so the ad ends with onHide and never onComplete, even
        // when the reward was eligible.
        if (phase == Phase.ERRORED) {
            listener.onHide()
            return
        }

        if (event == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE) {
            if (rewardEligible) {
                listener.onComplete()
            } else {
                // Dismissed before the close delay elapsed, so no onComplete is sent.
                if (isRewarded) rendererTelemetry.track("fullscreen_reward_forfeit")
            }
            listener.onHide()
        } else {
            // Covers FAILED and any dismissal before the container became visible; in PRESENTING
            // this yields onShowError.
            reportPresentationFailure()
        }
    }

    /** Reports the failure to telemetry; the phase chooses the publisher callback. */
    private fun reportPresentationFailure() {
        rendererTelemetry.track("renderer_render_failed", "presentation_failure")
        deliverPhaseFailure()
    }

    // The phase picks the callback: LOADING gives onLoadError, PRESENTING gives onShowError, and
    // later phases give onHide.
    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.LOADING -> listener.onLoadError()
            Phase.PRESENTING -> listener.onShowError()
            Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
        }
    }

    /** Delivers a terminal signal exactly once. */
    private fun deliverTerminalOnce(dispatchTerminal: () -> Unit) {
        if (terminalReported) return
        terminalReported = true
        dispatchTerminal()
    }

    // Paired with the volatile flags so that concurrent destroy() calls run the teardown only
    // once.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Shown but never impression-qualified.
        if (wasShown && !impressionFired) {
            rendererTelemetry.track("renderer_close_before_impression")
        }
        watchdog.destroy()
        // Cancel pending coroutines before disposing the tracker, manager and WebView.
        scope.coroutineContext.cancelChildren()
        scope.launch {
            // The nested finally blocks make manager cleanup and WebView destruction run even if
            // an earlier step throws, in the order tracker, manager, WebView.
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    private companion object {
        /**
         * The load timeout is 10 seconds.
         */
        val LOAD_TIMEOUT = 10.toDuration(DurationUnit.SECONDS)
    }
}
