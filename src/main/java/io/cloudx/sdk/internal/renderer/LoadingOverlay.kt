/*
 * Builds a full-size dimming layer with a large white indeterminate spinner centered on it.
 */
package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Semi-transparent backdrop with a centered spinner.
 */
@SuppressLint("ViewConstructor")
internal class LoadingOverlay(context: Context) : FrameLayout(context) {

    init {
        // Dimmed backdrop behind the spinner.
        setBackgroundColor(BACKDROP_COLOR)
        // The spinner wraps its content and is centered by the FrameLayout gravity in its layout
        // params.
        addView(
            ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
                indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            },
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    companion object {
        private val BACKDROP_COLOR: Int = Color.argb(179, 0x00, 0x00, 0x00) // ~70% black
    }
}
