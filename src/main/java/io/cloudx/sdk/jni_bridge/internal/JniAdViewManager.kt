package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.AdViewVerticalPosition

/**
 * Unified manager for Banner and MREC ad views used via the JNI bridge.
 * All shared logic for creating, showing, hiding, loading, and destroying
 * CloudXAdView instances lives here.
 *
 * @param isMrec True for MREC (Medium Rectangle) ad format, false for Banner.
 */
class JniAdViewManager(private val isMrec: Boolean = false) {

    private val adFormatName = if (isMrec) "MREC" else "BANNER"
    private val logger: CloudXLogger = CXLogger.forComponent("JniBannerManager")

    @VisibleForTesting
    internal val adViewMap = mutableMapOf<String, CloudXAdView>()
    private var rootView: FrameLayout? = null
    private var isContentViewAdded = false

    // Ad unit IDs whose auto-refresh was paused via stopAutoRefresh().
    // Honored on creation, by show() and by load(); cleared by startAutoRefresh() and destroy().
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()

    // Placement values queued before createVerticalAdView/createHorizontalAdView.
    // Applied on creation and kept in sync by setPlacement.
    private val pendingPlacements = mutableMapOf<String, String>()

    // Custom data values queued before createVerticalAdView/createHorizontalAdView.
    // Applied on creation and kept in sync by setCustomData.
    private val pendingCustomData = mutableMapOf<String, String>()

    // Extra parameter values queued before createVerticalAdView/createHorizontalAdView.
    // Applied on creation and kept in sync by setExtraParameter.
    @VisibleForTesting
    internal val pendingExtraParameters = mutableMapOf<String, MutableMap<String, Any?>>()

    companion object {
        private fun checkUiThread() {
            // This throws IllegalStateException on any other thread, because every method here
            // touches views or the shared maps.
            check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the Android main thread." }
        }
    }

    /**
     * Creates a vertically positioned ad view, centered on the left or right edge
     * and rotated by 90° (Left) or -90° (Right).
     */
    @UiThread
    fun createVerticalAdView(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        logger.i("createVerticalAdView for $adFormatName called with verticalPosition: $verticalPosition")
        val pos = AdViewVerticalPosition.fromString(verticalPosition)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = when (pos) {
                AdViewVerticalPosition.Left -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                AdViewVerticalPosition.Right -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
        }
        val rotationDegrees = when (pos) {
            AdViewVerticalPosition.Left -> 90f
            AdViewVerticalPosition.Right -> -90f
        }

        createAdView(
            activity, adUnitId, listener, revenueListener,
            layoutParams, rotationDegrees
        )
    }

    /**
     * Creates a horizontally positioned ad view (no rotation).
     */
    @UiThread
    fun createHorizontalAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        val pos = AdViewPosition.fromString(position)
        logger.i("createHorizontalAdView for $adFormatName called with position: $position")
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = when (pos) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.LEFT
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.RIGHT
                AdViewPosition.CenterLeft -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
            }
        }

        createAdView(
            activity, adUnitId, listener, revenueListener,
            layoutParams, rotationDegrees = 0f
        )
    }

    @UiThread
    private fun createAdView(
        activity: Activity,
        adUnitId: String,
        adViewListener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
        layoutParams: FrameLayout.LayoutParams,
        rotationDegrees: Float
    ) {
        checkUiThread()

        // The root is created once per manager and moved into the content view of the activity
        // passed here when it is attached to a different one.
        if (rootView == null) setRootView(activity)
        rootView?.let { r ->
            if (isContentViewAdded && r.rootView !== activity.window.decorView) {
                (r.parent as? ViewGroup)?.removeView(r)
                isContentViewAdded = false
            }
        }
        if (!isContentViewAdded) addRootViewToContentView(activity)

        // Destroy any existing ad view for this adUnitId before creating a new one.
        // Preserve the disabled-auto-refresh flag across the destroy + rebuild
        // so the new view honors the earlier stopAutoRefresh() call.
        val wasDisabledAutoRefresh = disabledAutoRefreshAdUnitIds.contains(adUnitId)
        // Replacing an existing view goes through destroy(), which also drops any queued
        // placement, custom data and extras for this ad unit.
        if (adViewMap.containsKey(adUnitId)) {
            destroy(adUnitId)
            if (wasDisabledAutoRefresh) disabledAutoRefreshAdUnitIds.add(adUnitId)
        }

        // isMrec is fixed for the manager, so every view it creates has the same format.
        val adView = if (isMrec) {
            CloudX.createMREC(activity, adUnitId)
        } else {
            CloudX.createBanner(activity, adUnitId)
        }

        adView.listener = adViewListener
        adView.revenueListener = revenueListener
        adView.visibility = View.GONE  // hidden until caller calls show()
        adView.rotation = rotationDegrees
        // The color is ARGB: alpha 0x50 over white gives a translucent white background.
        adView.setBackgroundColor(Color.parseColor("#50FFFFFF"))

        // Re-apply the edge-flush translation whenever layout or window insets change.
        adView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            applyEdgeFlushTranslation(v)
        }
        // This replaces the view's default inset handling; the insets are returned unchanged so
        // they still reach the rest of the hierarchy.
        adView.setOnApplyWindowInsetsListener { v, insets ->
            applyEdgeFlushTranslation(v)
            insets
        }

        // Store in map BEFORE adding/loading
        adViewMap[adUnitId] = adView

        // Apply any placement queued via setPlacement before this ad was created.
        pendingPlacements.remove(adUnitId)?.let { placement ->
            logger.i("Applying pending ${adFormatName} placement for $adUnitId: $placement")
            // The pending value is removed as it is applied, so it is used at most once.
            adView.setPlacement(placement)
        }

        // Apply any custom data queued via setCustomData before this ad was created.
        pendingCustomData.remove(adUnitId)?.let { customData ->
            logger.i("Applying pending ${adFormatName} custom data for $adUnitId")
            adView.setCustomData(customData)
        }

        // Apply any extra parameters queued before this ad was created.
        pendingExtraParameters.remove(adUnitId)?.let { extras ->
            for ((key, value) in extras) {
                logger.i("Applying pending ${adFormatName} extra parameter for $adUnitId: $key=$value")
                adView.setExtraParameter(key, value)
            }
        }

        // Always load — caller decides when to show and manage auto-refresh
        adView.load()

        // Honor any pending stopAutoRefresh call queued before this ad was created.
        // The initial load above still runs so the caller gets an ad on creation,
        // but auto-refresh is paused until the caller calls startAutoRefresh explicitly.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            // The pause is applied after the first load, so a unit stopped before creation still
            // gets one ad but no refresh cycle.
            adView.stopAutoRefresh()
        }

        // Add to root
        val root = rootView ?: throw UninitializedPropertyAccessException("rootView")
        root.visibility = View.VISIBLE
        // The layout params carry the gravity chosen by the public create methods.
        root.addView(adView, layoutParams)
    }

    /**
     * Sets the ad view's translationX so that a rotated view lands flush with
     * the screen edge its rotation direction targets, clear of any display cutout.
     *
     * No rotation → [View.setTranslationX] of 0 so any leftover translation from a
     * prior rotation gets cleared.
     *
     * Math: `W = view.width`, `H = view.height`. After a 90° rotation the free
     * space on each side is `(W - H) / 2`; we shift by that amount to flush with
     * whichever screen edge the rotation direction targets.
     */
    private fun applyEdgeFlushTranslation(v: View) {
        // W and H are the unrotated size; rotation keeps the center fixed, so the visible box
        // shrinks to H wide and each side moves inward by (W - H) / 2. For a 320x50 banner, (320 -
        // 50) / 2 = 135, so a +90° view at the left edge shifts by -135 plus the left cutout
        // inset, and a -90° view at the right edge shifts by +135 minus the right inset.
        val rotation = v.width - v.height
        val left = rotation / 2f
        // The sign of the rotation alone picks the edge: positive flushes left and negative
        // flushes right, and any other rotation, including 0, resets the translation.
        val tx = when {
            v.rotation > 0f -> -left + cutoutSafeInsetLeft(v)
            v.rotation < 0f -> left - cutoutSafeInsetRight(v)
            else -> 0f
        }
        v.translationX = tx
    }

    /**
     * Returns the display-cutout safe inset on the left edge so the rotated
     * banner's outer edge lands past any notch / camera cutout / punch-hole
     * rather than behind it. 0 on devices (or Android versions) that don't
     * report a cutout.
     *
     * Reads the cutout from the root WindowInsets via [View.getRootWindowInsets].
     */
    private fun cutoutSafeInsetLeft(v: View): Int {
        // DisplayCutout is only available from API 28, and older versions report no inset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
        val insets = v.rootWindowInsets ?: return 0
        return insets.displayCutout?.safeInsetLeft ?: 0
    }

    /**
     * Symmetric mirror of [cutoutSafeInsetLeft] for banners rotated by -90° —
     * they flush to the right edge.
     */
    private fun cutoutSafeInsetRight(v: View): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
        val insets = v.rootWindowInsets ?: return 0
        return insets.displayCutout?.safeInsetRight ?: 0
    }

    @UiThread
    fun show(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.visibility = View.VISIBLE
            if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                adView.startAutoRefresh()
            }
        } else {
            logger.w("Show called but ${adFormatName} not found for adUnitId: $adUnitId")
        }
    }

    @UiThread
    fun hide(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.visibility = View.GONE
            // Hiding stops refresh without adding to the paused set, so the next show() starts
            // refresh again.
            adView.stopAutoRefresh()
        } else {
            logger.w("Hide called but ${adFormatName} not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Sets an extra server parameter by key. Null clears it.
     *
     * If the ad view for the given ad unit ID has not been created yet the
     * value is queued and applied automatically when the view is created.
     */
    @UiThread
    fun setExtraParameter(adUnitId: String, key: String, value: Any?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setExtraParameter(key, value)
        } else if (value != null) {
            logger.i("Queueing ${adFormatName} extra parameter for $adUnitId: $key=$value")
            // The inner map is created on the first queued key for an ad unit.
            pendingExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = value
        } else {
            logger.i("Clearing pending ${adFormatName} extra parameter for $adUnitId: $key")
            pendingExtraParameters[adUnitId]?.remove(key)
            // Empty inner maps are dropped so that creation finds no pending entry for this ad
            // unit.
            if (pendingExtraParameters[adUnitId]?.isEmpty() == true) {
                pendingExtraParameters.remove(adUnitId)
            }
        }
    }

    @UiThread
    fun load(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            // A manual load only runs while auto-refresh is paused via stopAutoRefresh();
            // otherwise this method only logs a warning.
            if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                if (adView.visibility != View.GONE) {
                    logger.w("Auto-refresh will resume when the ${adFormatName} ad is shown. You should only call load() if you explicitly pause auto-refresh.")
                } else {
                    logger.w("You must stop auto-refresh if you want to manually load ${adFormatName} ads.")
                }
            } else {
                adView.load()
            }
        } else {
            logger.w("load called but ${adFormatName} not found for adUnitId: $adUnitId")
        }
    }

    @UiThread
    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()
        // The flag is cleared even when no view exists, so a view created later is not paused.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.startAutoRefresh()
        } else {
            logger.w("startAutoRefresh called but ${adFormatName} not found for adUnitId: $adUnitId")
        }
    }

    @UiThread
    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()
        // The flag is recorded even when no view exists yet, and createAdView honors it on
        // creation.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.stopAutoRefresh()
        } else {
            logger.w("stopAutoRefresh called but ${adFormatName} not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Sets the placement for the ad. Null clears it.
     *
     * If the ad view for the given ad unit ID has not been created yet the
     * value is queued and applied automatically on creation.
     */
    @UiThread
    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setPlacement(placement)
        } else if (placement != null) {
            logger.i("Queueing ${adFormatName} placement for $adUnitId: $placement")
            pendingPlacements[adUnitId] = placement
        } else {
            logger.i("Clearing pending ${adFormatName} placement for $adUnitId")
            pendingPlacements.remove(adUnitId)
        }
    }

    /**
     * Sets the custom data for the ad. Null clears it.
     *
     * If the ad view for the given ad unit ID has not been created yet the
     * value is queued and applied automatically on creation.
     */
    @UiThread
    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setCustomData(customData)
        } else if (customData != null) {
            logger.i("Queueing ${adFormatName} custom data for $adUnitId")
            pendingCustomData[adUnitId] = customData
        } else {
            logger.i("Clearing pending ${adFormatName} custom data for $adUnitId")
            pendingCustomData.remove(adUnitId)
        }
    }

    @UiThread
    fun destroy(adUnitId: String) {
        checkUiThread()
        // This drops the paused flag, which createAdView restores when it rebuilds the same ad
        // unit.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        // Drop any queued config so it isn't applied to a stale or recreated view.
        pendingPlacements.remove(adUnitId)
        pendingCustomData.remove(adUnitId)
        pendingExtraParameters.remove(adUnitId)
        adViewMap.remove(adUnitId)?.let { adView ->
            val root = rootView ?: throw UninitializedPropertyAccessException("rootView")
            root.removeView(adView)

            // Hide the root container once it holds no ad views.
            if (root.childCount == 0) {
                root.visibility = View.GONE
            }

            adView.destroy()
        }
    }

    private fun setRootView(activity: Activity): FrameLayout {
        // The root is built on the application context rather than the activity.
        val root = FrameLayout(activity.applicationContext)
        root.visibility = View.GONE
        root.isClickable = false  // Don't block touches
        rootView = root
        return root
    }

    private fun addRootViewToContentView(activity: Activity) {
        val root = rootView ?: throw UninitializedPropertyAccessException("rootView")
        // addContentView layers the full-size root over the existing content, so each ad's gravity
        // positions it against the whole content area.
        activity.addContentView(
            root,
            LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // This guards against a second addContentView, which would fail because the root already
        // has a parent.
        isContentViewAdded = true
    }
}
