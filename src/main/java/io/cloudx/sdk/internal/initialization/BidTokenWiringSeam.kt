package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector

// Holds the bid request extras collector and the per-network extras providers.
internal class BidTokenWiringSeam {

    /**
     * Volatile so an assignment on one thread is seen by readers elsewhere; null until wired.
     */
    @Volatile
    var collector: AdapterBidRequestExtrasCollector? = null

    /**
     * Volatile covers only the reference, so readers see whichever whole map was last assigned.
     */
    @Volatile
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()
}
