@file:JvmName("BidTokenScopeKt")

package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/**
 * Per-network token scope:
 *
 * - Pangle, TaurusX → [BidTokenScope.PLACEMENT].
 * - Mintegral, UnityAds, GoogleWaterfall → [BidTokenScope.FORMAT].
 * - Every other network → [BidTokenScope.SESSION].
 */
internal fun AdNetwork.bidTokenScope(): BidTokenScope =
    when (this) {
        // Because of the else branch, any AdNetwork not listed here gets SESSION scope.
        AdNetwork.Pangle, AdNetwork.TaurusX -> BidTokenScope.PLACEMENT
        AdNetwork.Mintegral, AdNetwork.UnityAds, AdNetwork.GoogleWaterfall -> BidTokenScope.FORMAT
        else -> BidTokenScope.SESSION
    }
