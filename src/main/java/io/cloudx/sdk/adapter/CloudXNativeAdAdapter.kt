package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXDestroyable

/**
 * Abstract base class representing a Native Ad adapter in the CloudX SDK.
 * Provides methods for loading a Native Ad and handling post-attachment behavior.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXNativeAdAdapter : CloudXDestroyable {

    /**
     * Defaults to MAIN. This is the only thread requirement here, since this adapter has no show
     * method.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    /**
     * Loads a Native Ad.
     * @param params Parameters required for loading the ad.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /**
     * Invoked when the Native Ad is attached to the container view.
     */
    open fun onAttachedToAdViewContainer() = Unit
}
