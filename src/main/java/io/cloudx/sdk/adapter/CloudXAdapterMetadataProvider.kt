package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterMetadataProvider {

    abstract val adapterVersion: String

    /**
     * Numeric counterpart of minimumSdkVersion; both should describe the same version.
     */
    abstract val minimumSdkVersionCode: Int

    abstract val minimumSdkVersion: String

    abstract val networkSdkVersion: String

    /** The Adapter API level the adapter is built against. */
    abstract val adapterApiVersion: Int

    /** Optional adapter extras; an empty bundle by default. */
    open val extras: Bundle get() = Bundle.EMPTY
}
