/*
 * Computes the screen's size and density once per provider and caches the result. instance returns
 * the provider held by ContextSingleton for the given context. On devices where buildInfo reports
 * R or later, the size comes from the window manager's maximum window bounds and the density from
 * the context resources. Older devices use the deprecated default display's real metrics, or the
 * resource display metrics when no default display exists. In both paths the dp sizes are derived
 * from the pixel sizes using the same density that was read.
 */
package io.cloudx.sdk.internal.screen

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.pxToDp

internal class ScreenInfoProvider(
    private val context: Context,
    private val buildInfo: BuildInfoProvider,
) {

    companion object {
        private val singleton = ContextSingleton { context ->
            ScreenInfoProvider(
                context = context,
                buildInfo = BuildInfoProvider()
            )
        }

        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }

    /**
     * Computed on first access and then fixed, so later rotation or display changes are not
     * reflected.
     */
    val screenInfo: ScreenInfo by lazy { computeScreenInfo() }

    /**
     * The version check goes through buildInfo rather than Build.VERSION directly, so NewApi is
     * suppressed for the call to the R-only method.
     */
    @SuppressLint("NewApi")
    private fun computeScreenInfo(): ScreenInfo {
        // The !! throws if this context yields no WindowManager service.
        val wm = ContextCompat.getSystemService(context, WindowManager::class.java)!!
        return if (buildInfo.isAtLeastR()) {
            getScreenInfoModernApi(wm, context)
        } else {
            getScreenInfoLegacyApi(wm)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getScreenInfoModernApi(wm: WindowManager, context: Context): ScreenInfo {
        // These are the largest bounds a window could take on this display, not the current
        // window's size.
        val maximumWindowMetrics = wm.maximumWindowMetrics
        val bounds = maximumWindowMetrics.bounds
        val densityDpi = context.resources.displayMetrics.densityDpi
        val density = context.resources.displayMetrics.density
        return ScreenInfo(
            widthPx = bounds.width(),
            heightPx = bounds.height(),
            widthDp = bounds.width().pxToDp(density),
            heightDp = bounds.height().pxToDp(density),
            densityDpi = densityDpi,
            density = density
        )
    }

    private fun getScreenInfoLegacyApi(wm: WindowManager): ScreenInfo {
        val dm = DisplayMetrics()

        @Suppress("DEPRECATION")
        if (wm.defaultDisplay != null) {
            // includes window decorations (statusbar bar/menu bar)
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
        } else {
            // With no default display, the context's resource metrics are copied in place of the
            // real metrics.
            dm.setTo(context.resources.displayMetrics)
        }

        return ScreenInfo(
            widthPx = dm.widthPixels,
            heightPx = dm.heightPixels,
            widthDp = dm.widthPixels.pxToDp(dm.density),
            heightDp = dm.heightPixels.pxToDp(dm.density),
            densityDpi = dm.densityDpi,
            density = dm.density
        )
    }

}
