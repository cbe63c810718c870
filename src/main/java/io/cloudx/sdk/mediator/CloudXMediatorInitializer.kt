/*
 * Base class that an adapter extends to start its vendor SDK from CloudXMediatorInitParams.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorInitializer {

    /**
     * Defaults to MAIN; override it to allow BACKGROUND or ANY.
     */
    open fun getInitThreadRequirement(): CloudXMediatorThreadRequirement {
        return CloudXMediatorThreadRequirement.MAIN
    }

    abstract fun initialize(params: CloudXMediatorInitParams)
}
