/*
 * Base class that an adapter extends to pass CloudXMediatorPrivacyParams on to its vendor SDK.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorPrivacyHandler {

    abstract fun updatePrivacySettings(params: CloudXMediatorPrivacyParams)
}
