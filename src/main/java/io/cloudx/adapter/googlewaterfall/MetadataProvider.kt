/*
 * Describes this adapter to the CloudX SDK through fixed version constants and an extras bundle.
 * Each property getter returns a constant, except extras, which builds its bundle on every read.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Keep
internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    private const val ADAPTER_VERSION = "25.4.0.0"
    private const val NETWORK_SDK_VERSION = "25.4.0"
    private const val MINIMUM_SDK_VERSION = "4.5.0"
    private const val MINIMUM_SDK_VERSION_CODE = 4005000
    private const val ADAPTER_API_VERSION = 1

    override val adapterVersion: String
        get() = ADAPTER_VERSION

    override val networkSdkVersion: String
        get() = NETWORK_SDK_VERSION

    override val minimumSdkVersion: String
        get() = MINIMUM_SDK_VERSION

    override val minimumSdkVersionCode: Int
        get() = MINIMUM_SDK_VERSION_CODE

    override val adapterApiVersion: Int
        get() = ADAPTER_API_VERSION

    /**
     * Every read returns a new Bundle, so a caller that changes its copy does not affect later
     * reads.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            // The key "supportedAdFormats" maps to the names of the six formats listed below. A
            // format that is left out of this list is not advertised by the adapter, even if a
            // factory for it exists.
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.APP_OPEN,
                )
            )
        }
}
