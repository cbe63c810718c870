package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.util.CXResult

internal interface AdLoader<T : AdWrapper> {
    /**
     * This method is used to load an ad.
     */
    suspend fun load(loadStartTimeMs: Long = 0L, orchestrationId: String? = null): CXResult<LoadedAd<T>>

    /**
     * Accepts a LoadedAd of any subtype of T, so callers holding a narrower wrapper type can pass
     * it.
     */
    fun release(loadedAd: LoadedAd<out T>)

    /**
     * Clears the dedup state kept for the given auction. Does nothing by default.
     */
    fun clearAuctionDedup(auctionId: String) {}

    /** Clears all auction dedup state. Does nothing by default. */
    fun clearAuctionDedup() {}
}
