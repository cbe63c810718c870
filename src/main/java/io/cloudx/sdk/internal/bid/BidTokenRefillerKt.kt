@file:JvmName("BidTokenRefillerKt")

package io.cloudx.sdk.internal.bid

/**
 * Bridges [BidTokenCollectionCoalescer] to the [BidTokenRefiller] seam: when [refillEnabled] is
 * set, each emptied slot fires one [BidTokenCollectionCoalescer.launch] with
 * [LaunchOrigin.REFILL].
 */
internal fun bidTokenRefiller(
    coalescer: BidTokenCollectionCoalescer,
    refillEnabled: Boolean,
): BidTokenRefiller = BidTokenRefiller { emptied ->
    if (!refillEnabled) return@BidTokenRefiller
    // One launch per emptied slot, passing bounded = false so the coalescer is told
    // to ignore background back-off.
    emptied.forEach { target ->
        coalescer.launch(target.network, target.adFormat, target.adUnitId, LaunchOrigin.REFILL, bounded = false)
    }
}
