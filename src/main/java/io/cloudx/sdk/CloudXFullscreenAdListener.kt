package io.cloudx.sdk

/** Callbacks shared by interstitial, rewarded and app-open ads. */
interface CloudXFullscreenAdListener : CloudXAdListener {
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdHidden(ad: CloudXAd)
}
