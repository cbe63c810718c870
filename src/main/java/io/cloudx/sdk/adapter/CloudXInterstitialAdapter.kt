package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXDestroyable

/**
 * Abstract base class representing an Interstitial ad adapter in the CloudX SDK.
 * Provides methods for loading, showing, and checking the readiness of Interstitial ads.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXInterstitialAdapter : CloudXDestroyable {

    /**
     * Defaults to MAIN; an adapter overrides this to declare which thread its load call needs.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    /**
     * Also defaults to MAIN, independent of the load requirement, so an adapter may declare
     * different threads for each.
     */
    open val showThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    /**
     * Loads the Interstitial ad.
     * @param params Parameters required for loading the ad.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /**
     * Checks if the Interstitial ad is ready to be shown.
     * @return `true` if the ad is ready; otherwise, `false`.
     */
    abstract fun isAdReady(): Boolean

    /**
     * Shows the Interstitial ad.
     * @param params Parameters required for showing the ad.
     */
    abstract fun show(params: CloudXAdapterShowParams)
}
