package io.cloudx.sdk.internal.renderer

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal const val FULLSCREEN_DEFAULT_ORIENTATION = 2

/**
 * Pads the view by the current system-bar + display-cutout insets and consumes the insets.
 */
internal fun View.padForSafeArea() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val safe = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        v.setPadding(safe.left, safe.top, safe.right, safe.bottom)
        // Consuming the insets keeps descendants from padding for the same bars a second time.
        WindowInsetsCompat.CONSUMED
    }
    // Forces a dispatch so the padding applies even if insets were already delivered.
    ViewCompat.requestApplyInsets(this)
}
