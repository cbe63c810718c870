package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork

/**
 * A (network, adUnitId, adFormat) slot whose token was emptied for a bid request and should be
 * refilled.
 */
internal data class BidTokenRefillTarget(
    val network: AdNetwork,
    val adUnitId: String,
    val adFormat: CloudXAdFormat,
)
