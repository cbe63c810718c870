package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Factory of the CloudX Rewarded ads adapter
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXRewardedAdapterFactory {

    /**
     * Create a new instance of [CloudXRewardedAdapter].
     */
    abstract fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}
