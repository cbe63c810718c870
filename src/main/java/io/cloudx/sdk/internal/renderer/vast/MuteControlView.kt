/*
 * A text view that shows a muted or unmuted speaker glyph; each click flips the state and reports
 * the new value.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.widget.TextView

/** A small speaker toggle for inline video; [onToggle] receives the new muted state. */
@SuppressLint("ViewConstructor")
internal class MuteControlView(context: Context, muted: Boolean, private val onToggle: (Boolean) -> Unit) : TextView(context) {
    var isMuted: Boolean = muted
        set(value) {
            field = value
            // The setter refreshes the glyph, so setting isMuted from outside keeps the icon in
            // step.
            text = if (value) "\uD83D\uDD07" else "\uD83D\uDD0A"
        }

    init {
        setTextColor(Color.WHITE)
        // The property initializer does not run the setter, so assigning again here shows the
        // starting glyph.
        isMuted = muted
        contentDescription = "mute"
        setOnClickListener {
            isMuted = !isMuted
            onToggle(isMuted)
        }
    }
}
