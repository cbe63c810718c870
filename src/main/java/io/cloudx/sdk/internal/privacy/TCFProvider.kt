/*
 * Exposes the GDPR-applies flag and the TC string, and hands out an instance held by a
 * ContextSingleton that builds it with TCFProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal interface TCFProvider {
    fun gdprApplies(): Boolean?

    fun tcString(): String?

    companion object {
        private val singleton = ContextSingleton { context -> TCFProviderImpl.create(context) }

        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}
