/*
 * Carries the fixed inputs handed to a native ad adapter, all set once at construction. The SDK
 * version name and code are read from the package-level SDK_VERSION and SDK_VERSION_CODE constants
 * on every access.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal class NativeParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val listener: CloudXNativeAdAdapterListener,
    override val logger: CloudXLogger,
) : CloudXNativeAdAdapterParams
{

    override val sdkVersion: String
        get() = SDK_VERSION

    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
}
