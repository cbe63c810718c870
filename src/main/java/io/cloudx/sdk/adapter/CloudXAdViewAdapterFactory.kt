package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * create only builds the adapter; the ad is requested later through CloudXAdViewAdapter.load.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewAdapterFactory {

    /** Creates a banner ad adapter instance. */
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}
