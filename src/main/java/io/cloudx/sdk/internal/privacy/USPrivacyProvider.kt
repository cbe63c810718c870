/*
 * Exposes the US privacy string, and hands out an instance held by a ContextSingleton that builds
 * it with USPrivacyProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal interface USPrivacyProvider {
    fun usPrivacyString(): String?

    companion object {
        private val singleton = ContextSingleton { context -> USPrivacyProviderImpl.create(context) }

        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}
