package io.cloudx.sdk

/**
 * Ad listener for ad views, adding expand and collapse events.
 */
public interface CloudXAdViewListener : CloudXAdListener {
    /** Called when the ad view has expanded. */
    public fun onAdExpanded(ad: CloudXAd)

    /** Called when the ad view has collapsed. */
    public fun onAdCollapsed(ad: CloudXAd)

    /** Called when an ad is put on show in the view. */
    public fun onAdShown(ad: CloudXAd) {}

    /** Called when the shown ad is taken out of the view. */
    public fun onAdHidden(ad: CloudXAd) {}
}
