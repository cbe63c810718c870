/*
 * Callbacks an initializer uses to report success or a CloudXError, each with an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorInitListener {

    fun onInitialized(extras: Bundle)
    fun onInitializationFailed(error: CloudXError, extras: Bundle)
}
