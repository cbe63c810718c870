package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterInitializer {

    /** Declares which thread [initialize] may be invoked on. Defaults to [CloudXAdapterThreadRequirement.MAIN]. Override to [CloudXAdapterThreadRequirement.ANY] when safe. */
    open val initThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Returns nothing, so the outcome must be reported some other way.
     */
    abstract fun initialize(params: CloudXAdapterInitParams)
}
