package io.cloudx.sdk

/**
 * A failed load reports only the ad unit id and an error, because there is no CloudXAd to pass.
 */
interface CloudXAdListener {
    /**
     * Called when ad loaded.
     */
    fun onAdLoaded(ad: CloudXAd)

    /**
     * Called when ad failed to load.
     */
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)

    /**
     * Ad clicked by the user.
     */
    fun onAdClicked(ad: CloudXAd)
}
