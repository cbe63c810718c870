/*
 * Abstract factory an adapter implements to build a CloudXInterstitialMediator from
 * CloudXInterstitialMediatorParams.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXInterstitialMediatorFactory {

    abstract fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator
}
