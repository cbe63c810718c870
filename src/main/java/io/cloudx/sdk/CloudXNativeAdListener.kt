/*
 * Callbacks a native ad loader reports: a loaded view or a failure by ad unit id, then click,
 * close and expiry.
 */
package io.cloudx.sdk

/** Callbacks of [CloudXNativeAdLoader]. */
interface CloudXNativeAdListener {
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onNativeAdClicked(ad: CloudXAd)
    fun onNativeAdClosed(ad: CloudXAd)
    fun onNativeAdExpired(ad: CloudXAd)
}
