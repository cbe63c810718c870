/*
 * Chooses one ad among several loaded candidates. Each candidate is turned into an arbiter bid,
 * and all of them go to the arbiter in one configuration. The winning bid is then mapped back to
 * its candidate.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper

internal class OrchestratorCandidateSelector<T : AdWrapper>(
    private val runArbiter: suspend (CloudXArbiterConfiguration) -> CloudXArbiterResult = { CloudX.arbiter(it) },
) {
    suspend fun select(candidates: List<OrchestratorAdCandidate<T>>): OrchestratorAdCandidate<T>? {
        // An empty list yields null, and a single candidate is returned without running the
        // arbiter.
        if (candidates.size <= 1) return candidates.firstOrNull()

        // Each candidate is paired with its own bid, so the winning bid can be traced back to the
        // candidate.
        val bids = candidates.map { candidate -> CandidateBid(candidate, candidate.toArbiterBid()) }
        val result = runArbiter(CloudXArbiterConfiguration.Builder(bids.map { it.bid }).build())
        // Falls back to the highest plaintext bid when the arbiter's winner matches no candidate.
        val winner = bids.firstOrNull { it.bid.id == result.bidId }?.bid
            ?: bids.map { it.bid }.highestPlaintextBid()
        // The identity comparison matches only a bid object from this list, so any other winner,
        // or a null one, returns null.
        return bids.firstOrNull { it.bid === winner }?.candidate
    }

    // CloudX-auction ads wrap the ad directly; other origins become custom bids built from the
    // mediator name, network, revenue and precision.
    private fun OrchestratorAdCandidate<T>.toArbiterBid(): CloudXArbiterBid =
        if (loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
            CloudXArbiterBid.cloudX(loadedAd.ad)
        } else {
            CloudXArbiterBid.custom(
                attempt.mediatorName,
                loadedAd.ad.networkName,
                loadedAd.ad.revenue,
                CloudXArbiterPrecision.of(loadedAd.ad.revenuePrecision),
            )
        }

    private data class CandidateBid<T : AdWrapper>(
        val candidate: OrchestratorAdCandidate<T>,
        val bid: CloudXArbiterBid,
    )
}
