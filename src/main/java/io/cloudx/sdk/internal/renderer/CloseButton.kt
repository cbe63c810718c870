package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.widget.Button
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Shared close (✕) button used by the renderer adapters.
 *
 * A white, bold "✕" glyph on a circular semi-transparent scrim. The scrim is inset by
 * [CloseButtonMetrics.insetPx] on every side inside a [CloseButtonMetrics.TAP_TARGET_DP] dp frame,
 * so the visible circle is [CloseButtonMetrics.VISUAL_DIAMETER_DP] dp while the transparent frame
 * enlarges the tap target.
 *
 * Tapping the button invokes the click callback. The **delayed reveal** is exposed as
 * [revealAfter]: with a positive delay the button is hidden (`INVISIBLE`) and [isCloseable] is
 * `false` until a coroutine in the supplied scope makes it visible, sets [isCloseable] = `true`,
 * and invokes the optional reveal hook. [conceal] hides it and marks it not closeable; [reveal]
 * shows it and marks it closeable. Close handling can be gated on [isCloseable].
 */
@SuppressLint("ViewConstructor")
class CloseButton(context: Context, onClose: () -> Unit) : Button(context) {

    /**
     * On-screen size of the button, in **pixels**: [CloseButtonMetrics.TAP_TARGET_DP] dp for the
     * current display density.
     */
    val sizePx: Int = CloseButtonMetrics.sizePx(context.resources.displayMetrics.density)

    /** `false` until the (possibly delayed) reveal fires. */
    var isCloseable: Boolean = true
        /**
         * Starts true, so a button that never goes through revealAfter or conceal is closeable
         * from construction.
         */
        private set

    init {
        text = GLYPH
        setTextColor(Color.WHITE)
        textSize = GLYPH_SIZE_SP
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        // No press-state elevation animation.
        stateListAnimator = null
        // At density 2.0 the frame is 100px and the inset 10px per side, leaving an 80px circle,
        // i.e. VISUAL_DIAMETER_DP (40dp).
        val insetPx = CloseButtonMetrics.insetPx(context.resources.displayMetrics.density)
        background = InsetDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(SCRIM_COLOR)
            },
            insetPx,
            insetPx,
            insetPx,
            insetPx,
        )
        contentDescription = DESCRIPTION
        // The listener does not check isCloseable; any gating is left to onClose.
        setOnClickListener { onClose() }
    }

    /**
     * Reveals the button after [duration]. When [duration] is positive, [isCloseable] starts
     * `false` and the button is hidden, and a coroutine in [scope] makes the button visible and
     * flips [isCloseable] `true` after the delay, then invokes [onRevealed]. When [duration] is zero
     * or negative the button is made visible immediately, [isCloseable] is `true`, and [onRevealed]
     * is invoked synchronously.
     *
     * @param duration delay before the reveal; a non-positive value means reveal immediately.
     * @param onRevealed optional hook invoked once the button is revealed/closeable.
     */
    fun revealAfter(duration: Duration, scope: CoroutineScope, onRevealed: (() -> Unit)? = null) {
        // Zero or negative durations reveal synchronously and never use scope, so no coroutine is
        // launched.
        if (!duration.isPositive()) {
            visibility = VISIBLE
            isCloseable = true
            onRevealed?.invoke()
            return
        }
        // Hidden and not closeable until the coroutine runs; if scope is cancelled during the
        // delay, the button stays this way.
        isCloseable = false
        visibility = INVISIBLE
        // The coroutine sets view state, so scope is expected to run on the main thread. The job
        // is not kept: conceal() does not cancel it, so a pending reveal still fires.
        scope.launch {
            delay(duration)
            visibility = VISIBLE
            isCloseable = true
            onRevealed?.invoke()
        }
    }

    /** Hides the button (`INVISIBLE`) and marks it not closeable. */
    fun conceal() {
        isCloseable = false
        visibility = INVISIBLE
    }

    /** Makes the button visible immediately and marks it closeable. */
    fun reveal() {
        visibility = VISIBLE
        isCloseable = true
    }

    companion object {
        private const val GLYPH = "✕"
        private const val DESCRIPTION = "Close ad"

        /** Glyph size for the ✕ (sp). */
        private const val GLYPH_SIZE_SP = 18f

        /** Semi-transparent dark scrim so the glyph reads on any creative. */
        private val SCRIM_COLOR = Color.argb(0x80, 0x00, 0x00, 0x00)
    }
}
