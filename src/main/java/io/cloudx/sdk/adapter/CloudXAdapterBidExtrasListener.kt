/*
 * Callback for an adapter's bid extras, delivered as a string map or a Bundle, or reported as a
 * failure.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterBidExtrasListener {

    fun onExtrasProvided(extras: Map<String, String>)

    fun onExtrasProvided(bundle: Bundle)

    fun onExtrasProvisionFailed(error: CloudXError)
}
