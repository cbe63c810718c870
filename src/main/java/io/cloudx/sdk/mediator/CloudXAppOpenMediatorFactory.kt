/*
 * Abstract factory an adapter implements to build a CloudXAppOpenMediator from
 * CloudXAppOpenMediatorParams.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenMediatorFactory {

    abstract fun create(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator
}
