/*
 * Abstract factory an adapter implements to build a CloudXRewardedMediator from
 * CloudXRewardedMediatorParams.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXRewardedMediatorFactory {

    abstract fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator
}
