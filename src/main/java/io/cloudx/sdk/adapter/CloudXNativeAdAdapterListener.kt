package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXNativeAd

/**
 * Listener interface for handling events related to Native Ad ads in the CloudX SDK.
 * Provides callbacks for ad-specific events such as loading, impression, click, and expiration.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdAdapterListener: CloudXAdapterErrorListener {

    /**
     * Triggered when the Native Ad has been successfully loaded.
     * @param ad The loaded Native Ad instance.
     * @param bundle Optional metadata about the loaded ad.
     */
    fun onNativeAdLoaded(ad: CloudXNativeAd, bundle: Bundle? = null)

    /**
     * Triggered when the Native Ad is closed.
     * @param bundle Optional metadata.
     */
    fun onAdClosed(bundle: Bundle? = null) = Unit

    /**
     * Triggered when the Native Ad is clicked.
     * @param bundle Optional metadata.
     */
    fun onAdClicked(bundle: Bundle? = null)

    /**
     * Triggered when the Native Ad is considered expired.
     * @param bundle Optional metadata.
     */
    fun onAdExpired(bundle: Bundle? = null) = Unit

    /**
     * Triggered when an impression is recorded for the Native Ad.
     * @param bundle Optional metadata.
     */
    fun onAdImpression(bundle: Bundle? = null)
}
