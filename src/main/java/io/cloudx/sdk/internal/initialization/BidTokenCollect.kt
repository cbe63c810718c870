package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Bid-token collection for a single adapter+format via the wired collector.
 *
 * Returns a failure with ADAPTER_NOT_INITIALIZED while [BidTokenWiringSeam] has no provider
 * for [network] or no collector yet; both are wired inside the adapter init flow.
 */
internal suspend fun bidTokenCollect(
    network: AdNetwork,
    format: CloudXAdFormat,
    adUnit: String,
    bidTokenSeam: BidTokenWiringSeam,
): CXResult<BidToken> {
    val provider = bidTokenSeam.providers[network]
    val collector = bidTokenSeam.collector
    // Both are needed. The seam is filled piecewise during adapter init, with providers set before
    // the collector, so either may still be missing.
    if (provider == null || collector == null) {
        return CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
            "Bid token collection not wired yet for ${network}"
        )
    }
    // A null timeout leaves the limit to the collector.
    return collector.collectOne(
        network = network,
        provider = provider,
        adUnitId = adUnit,
        format = format,
        timeoutMs = null,
    )
}
