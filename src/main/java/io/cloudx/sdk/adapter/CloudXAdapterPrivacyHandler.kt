/*
 * Base class that adapters extend to receive updated privacy settings through its single abstract
 * method.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterPrivacyHandler {

    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}
