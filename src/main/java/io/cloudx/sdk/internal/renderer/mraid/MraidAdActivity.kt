package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot.Teardown
import io.cloudx.sdk.internal.renderer.LoadingOverlay
import io.cloudx.sdk.internal.renderer.padForSafeArea
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Fullscreen activity hosting the MRAID interstitial.
 */
internal class MraidAdActivity : ComponentActivity() {

    private val logger = CXLogger.forComponent("MraidAdActivity")
    private val scope = ThreadUtils.createMainScope("MraidAdActivity")
    private val timeProvider = TimeProviderService()
    private lateinit var closeButton: CloseButton

    // Slot presentation id, captured in onCreate.
    private var presentationId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The returned id ties this activity instance to one presentation; onStart, onStop and
        // onDestroy pass it back so the slot can ignore calls from older instances.
        presentationId = slot.onActivityCreated(this)
        val payload = slot.currentPayload
        if (payload == null) {
            finish()
            return
        }
        val webView = payload.webView

        // Pre-emptive finish: WebView already in unrecoverable error state.
        if (webView.hasUnrecoverableError.value) {
            // requestDismiss tells the slot to end the presentation; calling finish alone would
            // only close this activity.
            slot.requestDismiss()
            finish()
            return
        }

        // Default orientation — the creative's orientationProperties override it at runtime via
        // setOrientationProperties.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

        // Layout: WebView fills; loading overlay + close button on top.
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        val overlay = LoadingOverlay(context = this).also { loadingOverlay ->
            root.addView(
                loadingOverlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
        }
        // Remove the loading overlay once the creative is ready OR the WebView hit an
        // unrecoverable error, so a failed creative doesn't leave the spinner up.
        scope.launch {
            // Both inputs are StateFlows, so a value that is already true is seen at once; first
            // suspends until either one is true, and the overlay is removed exactly once.
            combine(creativeReady, webView.hasUnrecoverableError) { ready, crashed -> ready || crashed }
                .first { it }
            root.removeView(overlay)
        }

        // Detach the WebView from any previous parent and attach it here.
        webView.visibility = View.VISIBLE
        webView.fitsSystemWindows = false
        (webView.parent as? ViewGroup)?.removeView(webView)
        root.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // Close button dismisses the presentation.
        closeButton = CloseButton(context = this) { slot.requestDismiss() }
        val buttonParams = FrameLayout.LayoutParams(
            closeButton.sizePx,
            closeButton.sizePx,
            Gravity.TOP or Gravity.END,
        )
        root.addView(closeButton, buttonParams)

        // Declare the close button as an OMID friendly obstruction.
        webView.addOmidFriendlyObstruction(closeButton)

        // Pad the root for the safe area.
        root.padForSafeArea()

        setContentView(root)

        // Fire onVisible after setContentView.
        payload.onVisible?.invoke()

        val createdAtMs = timeProvider.uptimeMillis() // for renderer_time_to_close_enabled
        val telemetry = payload.rendererTelemetry
        val emitTimeToCloseEnabled = {
            if (timeToCloseEmitted.compareAndSet(false, true)) {
                telemetry.track(
                    "renderer_time_to_close_enabled_ms",
                    durationMs = (timeProvider.uptimeMillis() - createdAtMs).coerceAtLeast(0L),
                )
            }
        }

        // Non-rewarded: reveal the close button after closeButtonDelay. Rewarded: keep it hidden
        // until the creative signals closeAllowed.
        if (payload.isRewarded) {
            // Hidden before the coroutine starts, so a closeAllowed that is already true reveals
            // the button only after this call.
            closeButton.conceal()
            scope.launch {
                closeAllowed.first { it }
                closeButton.reveal()
                emitTimeToCloseEnabled()
            }
        } else {
            closeButton.revealAfter(payload.closeButtonDelay, scope, emitTimeToCloseEnabled)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback is always enabled, so back presses are consumed here and never
                // finish the activity directly; before the close button becomes closeable, back
                // does nothing.
                if (!closeButton.isCloseable) return
                slot.requestDismiss()
            }
        })

        // Collect the MRAID setOrientationProperties flow.
        //
        // Mapping:
        //   forceOrientation="portrait"                        → SCREEN_ORIENTATION_PORTRAIT
        //   forceOrientation="landscape"                       → SCREEN_ORIENTATION_LANDSCAPE
        //   (allowOrientationChange=false, other orientation)  → SCREEN_ORIENTATION_LOCKED
        //   (allowOrientationChange=true, other orientation)   → SCREEN_ORIENTATION_USER
        lifecycleScope.launch {
            // orientationFlow keeps only the latest request, so a collector that starts late still
            // applies it; null means no request for this presentation.
            orientationFlow.collect { pair ->
                pair ?: return@collect
                applyOrientationProperties(allowOrientationChange = pair.first, forceOrientation = pair.second)
            }
        }
    }

    private fun applyOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        requestedOrientation = when {
            forceOrientation == "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            forceOrientation == "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // LOCKED keeps whatever orientation the screen has when this is applied.
            !allowOrientationChange -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
            // allowOrientationChange == true, no forceOrientation — open the lock.
            else -> ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    override fun onStart() {
        super.onStart()
        writeForeground(presentationId, foreground = true)
    }

    override fun onStop() {
        super.onStop()
        writeForeground(presentationId, foreground = false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Capture before onActivityDestroyed() may clear the slot below.
        val telemetry = slot.currentPayload?.rendererTelemetry

        // isFinishing lets the slot tell an SDK-driven close apart from the system destroying the
        // activity while the presentation is still open.
        when (slot.onActivityDestroyed(this, presentationId, isFinishing)) {
            Teardown.ABNORMAL -> {
                logger.w("Fullscreen ad torn down outside SDK close paths (singleTask host relaunch?)")
                telemetry?.track(
                    "renderer_fullscreen_android_singletask_teardown",
                )
            }
            Teardown.DISMISSED, Teardown.IGNORED -> Unit
        }
        // This cancels the overlay and close-button coroutines. The lifecycleScope collector is
        // cancelled by the lifecycle itself.
        scope.cancel()
    }

    companion object {
        /**
         * Companion state is shared by every instance of this activity and outlives any one of
         * them, which is why each presentation resets it in show.
         */
        private val slot = FullscreenPresentationSlot<MraidPresentation>(MraidAdActivity::class.java)
        private val orientationFlow = MutableStateFlow<Pair<Boolean, String>?>(null)

        /**
         * Signals that the creative is ready. The activity clears its loading overlay once this
         * or the WebView's unrecoverable-error flag is true — whichever fires first. Reset per [show].
         */
        internal val creativeReady = MutableStateFlow(false)

        fun markCreativeReady() {
            creativeReady.value = true
        }

        /**
         * Flips `true` when the MRAID creative signals close-eligibility. For rewarded
         * presentations the activity reveals the close button when this fires. Reset to `false`
         * per [show] (like [creativeReady]).
         */
        private val closeAllowed = MutableStateFlow(false)

        fun markCloseAllowed() {
            closeAllowed.value = true
        }

        @VisibleForTesting
        fun closeAllowedValueForTesting(): Boolean = closeAllowed.value

        @VisibleForTesting
        fun resetCloseAllowedForTesting() {
            closeAllowed.value = false
        }

        fun dismissCurrent(): Boolean = slot.dismissCurrent()

        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            orientationFlow.value = allowOrientationChange to forceOrientation
        }

        /** Whether the active presentation's activity is started. Writes are ignored unless
         *  they come from the active presentation; [show] resets it to `false`.
         *  Read via [presentationForeground]. */
        private val foreground = MutableStateFlow(false)

        val presentationForeground: StateFlow<Boolean> = foreground.asStateFlow()

        @VisibleForTesting
        fun writeForeground(presentationId: Long, foreground: Boolean) {
            // Writes from an activity that is no longer the active presentation are dropped, so a
            // stale activity's late onStop cannot flip the flag to false after a newer activity's
            // onStart set it true.
            if (slot.isActivePresentation(presentationId)) {
                Companion.foreground.value = foreground
            }
        }

        @VisibleForTesting
        fun activePresentationIdForTesting(): Long = slot.activePresentationId

        // Fires at most once per presentation; reset in show() alongside close/creative state.
        private val timeToCloseEmitted = AtomicBoolean(false)

        /**
         * Resets the per-presentation state and hands [presentation] to the slot for the
         * activity to claim.
         */
        suspend fun show(context: Context, presentation: MraidPresentation) {
            // Reset before handing off so the new activity never sees the previous presentation's
            // ready, close-allowed, foreground or emitted state.
            creativeReady.value = false
            closeAllowed.value = false
            foreground.value = false
            timeToCloseEmitted.set(false)
            // The finally block clears the orientation request even when slot.show throws.
            try {
                slot.show(context, presentation)
            } finally {
                // Always clear so a later activity doesn't apply this presentation's orientation.
                orientationFlow.value = null
            }
        }
    }
}
