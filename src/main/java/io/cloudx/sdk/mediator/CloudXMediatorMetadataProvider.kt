/*
 * Version data an adapter publishes about itself and its vendor SDK, plus optional extras.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorMetadataProvider {

    abstract val mediatorApiVersion: Int

    abstract val mediatorVersion: String
    abstract val minimumSdkVersion: String
    /**
     * Gives the minimum SDK as a number next to the minimumSdkVersion string.
     */
    abstract val minimumSdkVersionCode: Int

    // Mediator Vendor's SDK version
    abstract val mediatorSdkVersion: String

    /**
     * Defaults to the shared Bundle.EMPTY; override it to supply extra data.
     */
    open val extras: Bundle
        get() = Bundle.EMPTY
}
