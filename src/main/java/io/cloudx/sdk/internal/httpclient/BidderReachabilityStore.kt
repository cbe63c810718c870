package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Process-wide store for the latest bidder reachability snapshot.
 *
 * Holds one snapshot, which is all that is ever valid; [clear] drops it and bumps the generation.
 */
internal class BidderReachabilityStore(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    private class Snapshot(
        val evidence: Map<AdNetwork, List<HostReachability>>,
        val publishedAtElapsedMs: Long,
    )

    class Reading(
        val evidence: Map<AdNetwork, List<HostReachability>>,
        /**
         * Monotonic age since publish, measured with elapsed realtime rather than the wall clock.
         */
        val ageMs: Long,
    )

    @Volatile
    private var snapshot: Snapshot? = null

    @Volatile
    private var nextGeneration = 1

    fun read(): Reading? {
        // Reading the volatile once means the evidence and the timestamp come from the same
        // snapshot, even if publish or clear runs concurrently.
        val current = snapshot ?: return null
        // Age is clamped at zero, so it is never negative.
        return Reading(
            evidence = current.evidence,
            ageMs = (timeProvider.elapsedRealtime() - current.publishedAtElapsedMs).coerceAtLeast(0),
        )
    }

    /** The latest evidence, or an empty map when nothing is published. */
    fun evidence(): Map<AdNetwork, List<HostReachability>> = snapshot?.evidence.orEmpty()

    /** Current generation, bumped on every [clear]. */
    fun currentGeneration(): Int = nextGeneration

    /**
     * Replaces the stored snapshot.
     */
    fun publish(results: Map<AdNetwork, List<HostReachability>>) {
        // Publishing leaves the generation unchanged. Only clear advances it.
        snapshot = Snapshot(
            evidence = results,
            publishedAtElapsedMs = timeProvider.elapsedRealtime(),
        )
    }

    /**
     * Drops the stored snapshot and bumps the generation.
     */
    @Synchronized
    fun clear() {
        snapshot = null
        // The snapshot is dropped before the generation advances. A reader that sees the new
        // generation therefore never sees the snapshot that was cleared.
        nextGeneration++
    }
}
