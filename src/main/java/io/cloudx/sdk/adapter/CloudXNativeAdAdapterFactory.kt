package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Factory of the CloudX Native Ad adapter
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXNativeAdAdapterFactory {

    /**
     * Create a new instance of [CloudXNativeAdAdapter].
     */
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}
