package io.cloudx.sdk

/**
 * Native ad loader that is also a CloudXDestroyable. Besides its own lifecycle it exposes
 * destroy(ad), which takes a single ad.
 */
interface CloudXNativeAdLoader : CloudXDestroyable {
    var nativeAdListener: CloudXNativeAdListener?

    /**
     * Optional listener for revenue events.
     * Get notified when ad revenue is reported.
     */
    var revenueListener: CloudXAdRevenueListener?

    /**
     * Assign to placement. Optional.
     */
    fun setPlacement(placement: String?)

    /**
     * Sets extra parameter [value] for [key]. Optional.
     *
     * @param  key Key
     * @param  value Value
     */
    fun setExtraParameter(key: String, value: Any?)

    /**
     * Sets local extra parameter [value] for [key]. Optional.
     *
     * @param  key Key
     * @param  value Value
     */
    fun setLocalExtraParameter(key: String, value: Any?)

    /**
     * Set Custom Data for ad. Optional.
     * @param customData : CustomData String
     */
    fun setCustomData(customData: String?)

    /**
     * Disables force fullscreen video mode.
     */
    var isVideoFullScreenDisabled: Boolean

    /**
     * Hides video controls.
     */
    var isVideoMediaControlsHidden: Boolean

    /**
     * Starts video with unmuted audio.
     */
    var isStartVideoUnmuted: Boolean

    fun loadAd()

    /**
     * This overload takes the view up front. render() instead pairs a view with an ad the caller
     * already holds.
     */
    fun loadAd(cloudXNativeAdView: CloudXNativeAdView)

    /**
     * @param cloudXNativeAdView view to render ad in
     * @param ad to render
     */
    fun render(cloudXNativeAdView: CloudXNativeAdView, ad: CloudXAd)

    fun destroy(ad: CloudXAd)
}
