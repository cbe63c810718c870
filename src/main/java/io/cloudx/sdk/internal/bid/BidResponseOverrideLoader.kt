/*
 * Suspending seam that may supply an untyped bid response override, or null.
 */
package io.cloudx.sdk.internal.bid

internal interface BidResponseOverrideLoader {
    suspend fun loadBidResponseOverride(): Any?
}
