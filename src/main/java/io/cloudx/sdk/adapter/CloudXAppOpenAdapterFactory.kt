package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Factory of the CloudX App Open ads adapter
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenAdapterFactory {

    /**
     * Create a new instance of [CloudXAppOpenAdapter].
     */
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}
