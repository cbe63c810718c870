/*
 * Supplies a privacy adapter with context, privacy settings, logger and the package-level SDK
 * version constants. It carries no ad data: server extras are always Bundle.EMPTY and local extras
 * always an empty map.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

internal class PrivacyParamsImpl(
    override val context: Context,
    override val settings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams
{

    override val sdkVersion: String
        get() = SDK_VERSION

    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE

    override val serverExtras: Bundle
        get() = Bundle.EMPTY

    override val localExtras: Map<String, Any>
        get() = emptyMap()
}
