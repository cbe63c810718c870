package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo

/**
 * Listener which receives banner ad lifecycle events from an [CloudXAdViewAdapter].
 *
 * All methods accept an optional [Bundle] for extra
 * mediation-specific data emitted by the SDK. When no extras are available the default `null` is used.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    /**
     * Called when the ad has been loaded.
     * @param adView The adapter-created view that will display the ad.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdLoaded(adView: View, bundle: Bundle? = null)

    /**
     * Called when the ad has been clicked.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdClicked(bundle: Bundle? = null)

    /**
     * Called when the ad has been shown.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdDisplayed(bundle: Bundle? = null)

    /**
     * Called when the ad has been hidden.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdHidden(bundle: Bundle? = null)

    /**
     * Called when the ad caused an impression event.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdImpression(bundle: Bundle? = null)

    /**
     * Called when the ad expanded.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdExpanded(bundle: Bundle? = null) {}

    /**
     * Called when the ad collapsed.
     * @param bundle Optional SDK extras, or `null`.
     */
    fun onAdCollapsed(bundle: Bundle? = null) {}
}
