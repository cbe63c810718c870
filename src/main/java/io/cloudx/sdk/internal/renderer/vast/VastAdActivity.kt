/*
 * Hosts a fullscreen VAST presentation handed over through a shared FullscreenPresentationSlot.
 * show() starts the activity and suspends, and onCreate reads the slot's current payload. It moves
 * the payload's WebView into a black FrameLayout and stacks tap catchers and overlay controls
 * above it. A VastContainerUiState flow from the payload sets what those controls show until the
 * scope is cancelled, and every tap goes to the payload's listener. onDestroy reports the teardown
 * to the slot, detaches the WebView without destroying it and cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.padForSafeArea
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Fullscreen container for a VAST video (interstitial / rewarded), the video counterpart of
 * MraidAdActivity: hosts the [VastWebView], draws the overlay controls from the presentation's
 * [VastContainerUiState] and routes taps to [VastPresentation.Listener].
 */
internal class VastAdActivity : ComponentActivity() {

    /**
     * Main-thread scope that collects the UI-state flow; it is cancelled in onDestroy, so
     * collection never outlives the activity.
     */
    private val scope = ThreadUtils.createMainScope("VastAdActivity")
    /**
     * Id the slot returns when this instance is created; onDestroy passes it back with the destroy
     * report.
     */
    private var presentationId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration with the slot comes before the payload is read, so even an activity that
        // finishes at once below has an id for onDestroy to report.
        presentationId = slot.onActivityCreated(this)
        val payload = slot.currentPayload
        // With no current payload there is nothing to show, so the activity closes right away.
        if (payload == null) {
            finish()
            return
        }
        val listener = payload.listener
        // Only the exact strings "portrait" and "landscape" lock the orientation; null or any
        // other value, such as "PORTRAIT", leaves it to the user's setting.
        requestedOrientation = when (payload.orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_USER
        }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val webView = payload.webView
        // The WebView is made visible and removed from any earlier parent, because addView throws
        // when a view already has a parent.
        webView.visibility = View.VISIBLE
        (webView.parent as? ViewGroup)?.removeView(webView)
        root.addView(webView, matchParent())

        // Z-order follows add order: this full-size clickable view sits above the WebView and
        // turns any tap on the video into onVideoClick.
        val videoTapCatcher = View(this).apply { setOnClickListener { listener.onVideoClick() } }
        root.addView(videoTapCatcher, matchParent())
        // Second full-size catcher, above the video one and hidden until the state marks the CTA
        // clickable; from then on, taps go to onEndCardClick instead of onVideoClick.
        val endCardTapCatcher = View(this).apply {
            visibility = View.GONE
            setOnClickListener { listener.onEndCardClick() }
        }
        root.addView(endCardTapCatcher, matchParent())

        // Close sits top-right at the button's own sizePx; skip is added after it in the same
        // corner and draws on top when both show.
        val close = CloseButton(this) { listener.onClose() }
        root.addView(close, FrameLayout.LayoutParams(close.sizePx, close.sizePx, Gravity.TOP or Gravity.END))
        val skip = TextView(this).apply {
            text = "Skip"
            setTextColor(Color.WHITE)
            setOnClickListener { listener.onSkip() }
        }
        root.addView(skip, wrap(Gravity.TOP or Gravity.END))
        val countdown = TextView(this).apply { setTextColor(Color.WHITE) }
        root.addView(countdown, wrap(Gravity.TOP or Gravity.START))
        // The CTA button exists only when the payload has a label; a null ctaText leaves cta null,
        // and every later CTA update is skipped.
        val cta = payload.ctaText?.let { label ->
            Button(this).apply {
                text = label
                setOnClickListener { listener.onCtaClick() }
            }.also { root.addView(it, wrap(Gravity.BOTTOM or Gravity.END)) }
        }

        // Each emitted state rewrites every control. Close shows for either of its two flags. The
        // countdown shows only for a non-null countdownSeconds: 5 prints "5", while null hides it
        // and clears its text. A clickable CTA is always shown and enabled.
        payload.uiState.onEach { state ->
            close.visibility = if (state.closeVisible || state.escapeHatchVisible) View.VISIBLE else View.GONE
            skip.visibility = if (state.skipVisible) View.VISIBLE else View.GONE
            countdown.visibility = if (state.countdownSeconds != null) View.VISIBLE else View.GONE
            countdown.text = state.countdownSeconds?.toString().orEmpty()
            cta?.visibility = if (state.ctaVisible || state.ctaClickable) View.VISIBLE else View.GONE
            cta?.isEnabled = state.ctaEnabled || state.ctaClickable
            // The end-card catcher follows ctaClickable alone, the same flag that forces the CTA
            // on.
            endCardTapCatcher.visibility = if (state.ctaClickable) View.VISIBLE else View.GONE
        }.launchIn(scope)

        // The callback is always enabled, so the system back never finishes the activity by
        // itself; while close is hidden, a back press does nothing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back acts as close only while close is shown.
                if (close.visibility == View.VISIBLE) listener.onClose()
            }
        })

        root.padForSafeArea()
        setContentView(root)
        // The controls are handed over after setContentView and before onVisible, so the listener
        // already has the views when visibility is reported.
        listener.onControlsReady(VastOverlayControls(close, countdown, skip, cta, videoTapCatcher, endCardTapCatcher))
        listener.onVisible()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Telemetry is captured before onActivityDestroyed; an ABNORMAL result from the slot is
        // the only case that is tracked.
        val telemetry = slot.currentPayload?.rendererTelemetry
        if (slot.onActivityDestroyed(this, presentationId, isFinishing) == FullscreenPresentationSlot.Teardown.ABNORMAL) {
            telemetry?.track("renderer_fullscreen_android_singletask_teardown")
        }
        // The WebView belongs to the ad, which destroys it; only detach it here.
        slot.currentPayload?.webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Cancelled last, which stops the UI-state collection that writes to this activity's
        // views.
        scope.cancel()
    }

    private fun matchParent() =
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    private fun wrap(gravity: Int) =
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity)

    companion object {
        // One slot for this activity class, shared by the companion's show and dismiss and by
        // every instance's onCreate and onDestroy.
        private val slot = FullscreenPresentationSlot<VastPresentation>(VastAdActivity::class.java)

        /** Starts the activity for [presentation] and suspends until it is dismissed. */
        suspend fun show(context: Context, presentation: VastPresentation) = slot.show(context, presentation)

        /** Ends the current presentation; false when none is on screen. */
        fun dismiss(): Boolean = slot.dismissCurrent()
    }
}
