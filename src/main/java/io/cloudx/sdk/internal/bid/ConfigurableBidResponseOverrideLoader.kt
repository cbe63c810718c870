package io.cloudx.sdk.internal.bid

import android.content.Context

/**
 * Stub [BidResponseOverrideLoader] that never provides an override.
 */
internal class ConfigurableBidResponseOverrideLoader(
    @Suppress("UNUSED_PARAMETER") context: Context,
) : BidResponseOverrideLoader {

    /**
     * Always null, so no override is ever applied; context is ignored.
     */
    override suspend fun loadBidResponseOverride(): Any? = null
}
