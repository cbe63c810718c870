package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo
import org.json.JSONException

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterBidRequestExtrasProvider {

    /** Declares which thread [provideExtras] may be invoked on. Defaults to [CloudXAdapterThreadRequirement.ANY]. Override to [CloudXAdapterThreadRequirement.MAIN] if required by the underlying SDK. */
    open val extrasThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.ANY

    /**
     * May throw JSONException, so callers must handle it.
     */
    @Throws(JSONException::class)
    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)

    /**
     * Null by default, meaning the adapter adds no bidder params.
     */
    open fun provideBidderParams(): Map<String, Any>? = null
}
