package io.cloudx.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * There is no (Context, AttributeSet) constructor, so this view cannot be inflated from XML. It is
 * only created in code, with a binder.
 */
@SuppressLint("ViewConstructor")
class CloudXNativeAdView internal constructor(
    context: Context,
    private val binder: CloudXNativeAdViewBinder,
) : FrameLayout(context) {
    /**
     * Returns main view of native ad view, inflated from the binder's layout.
     */
    var mainView: View? = null
        private set

    /**
     * Returns title view of native ad view, resolved from the binder's layout.
     */
    var titleView: TextView? = null
        private set

    /**
     * Returns body view of native ad view, resolved from the binder's layout.
     */
    var bodyView: TextView? = null
        private set

    /**
     * Returns advertiser view of native ad view, resolved from the binder's layout.
     */
    var advertiserView: TextView? = null
        private set

    /**
     * Returns call to action (CTA) view of native ad view, resolved from the binder's layout.
     */
    var callToActionView: View? = null
        private set

    /**
     * Returns icon view of native ad view, resolved from the binder's layout.
     */
    var iconView: ImageView? = null
        private set

    /**
     * Returns options content view group of native ad view, resolved from the binder's layout.
     */
    var optionsContentViewGroup: ViewGroup? = null
        private set

    /**
     * Returns media content view group of native ad view, resolved from the binder's layout.
     */
    var mediaContentViewGroup: ViewGroup? = null
        private set

    /**
     * Returns star rating content view group of native ad view, resolved from the binder's layout.
     */
    var starRatingContentViewGroup: ViewGroup? = null
        private set

    /**
     * Cleared by prepareForReuse, so after a reset no ad is tied to this view.
     */
    internal var renderedNativeAd: CloudXNativeAd? = null

    /**
     * The property initializers above run before this block. If they were moved below it, their "=
     * null" would overwrite the views resolved here. Inflating with this as parent gives the
     * layout FrameLayout params. attachToRoot is false so the inflated root is returned, and
     * addView then attaches it.
     */
    init {
        mainView = LayoutInflater.from(context)
            .inflate(binder.layoutResourceId, this, false)
            .also { mainView -> addView(mainView) }
            .apply { resolveViews(this) }
    }

    /**
     * Clears content but keeps the resolved views, so the same layout can show another ad. The
     * call-to-action text is cleared only when that view is a TextView, which includes Button.
     */
    fun prepareForReuse() {
        titleView?.run { text = null }
        bodyView?.run { text = null }
        advertiserView?.run { text = null }
        iconView?.run { setImageDrawable(null) }
        callToActionView?.run { (this as? TextView)?.text = null }
        mediaContentViewGroup?.run { removeAllViews() }
        optionsContentViewGroup?.run { removeAllViews() }
        starRatingContentViewGroup?.run { removeAllViews() }
        renderedNativeAd = null
    }

    /**
     * A slot stays null when its id is 0, is not found in the layout, or is of the wrong type.
     */
    private fun resolveViews(mainView: View) {
        resolveAs<TextView>(binder.titleTextViewId, mainView)?.let { titleView = it }
        resolveAs<TextView>(binder.bodyTextViewId, mainView)?.let { bodyView = it }
        resolveAs<View>(binder.callToActionButtonId, mainView)?.let { callToActionView = it }
        resolveAs<ImageView>(binder.iconImageViewId, mainView)?.let { iconView = it }
        resolveAs<ViewGroup>(binder.mediaContentViewGroupId, mainView)?.let { mediaContentViewGroup = it }
        resolveAs<ViewGroup>(binder.optionsContentViewGroupId, mainView)?.let { optionsContentViewGroup = it }
        resolveAs<TextView>(binder.advertiserTextViewId, mainView)?.let { advertiserView = it }
        resolveAs<ViewGroup>(binder.starRatingContentViewGroupId, mainView)?.let { starRatingContentViewGroup = it }
    }

    /**
     * @param viewId Resource ID of the view from the layout. If 0, then view is not set and null returned.
     * @param mainView layout of the native ad view
     */
    private inline fun <reified T : View> resolveAs(viewId: Int, mainView: View): T? {
        // 0 is never a valid Android resource id. The binder uses it to mean the slot was not
        // configured.
        if (viewId == 0) return null
        // A view of the wrong type gives null instead of a ClassCastException.
        return mainView.findViewById<View>(viewId) as? T
    }
}
