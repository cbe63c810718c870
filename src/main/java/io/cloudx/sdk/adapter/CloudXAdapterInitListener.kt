/*
 * Callback that reports whether an adapter's initialization succeeded or failed with a
 * CloudXError.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterInitListener {

    fun onInitialized()

    fun onInitializationFailed(error: CloudXError)
}
