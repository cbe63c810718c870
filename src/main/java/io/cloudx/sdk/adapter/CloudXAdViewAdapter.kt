package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXDestroyable

/**
 * Instances come from CloudXAdViewAdapterFactory.create and are released through
 * CloudXDestroyable.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewAdapter : CloudXDestroyable {

    /** Declares which thread [load] may be invoked on. Defaults to [CloudXAdapterThreadRequirement.MAIN]. Override to [CloudXAdapterThreadRequirement.ANY] when safe. */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Called on the adapter thread declared by [loadThreadRequirement].
     *
     * Loads the ad.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /** Called once the banner view has been attached to the ad view container. */
    open fun onAttachedToAdViewContainer() {}
}
