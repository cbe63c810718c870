package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Factory of the CloudX Interstitial ads adapter
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXInterstitialAdapterFactory {

    /**
     * Create a new instance of [CloudXInterstitialAdapter].
     */
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}
