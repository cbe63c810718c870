package io.cloudx.sdk.internal.httpclient

/**
 * Snapshot of how [host] resolves via the system-DNS path vs the upstream resolvers.
 *
 * @property host hostname the probe resolved
 * @property systemOutcome system-DNS path resolution outcome
 * @property systemClass [AddressClass] of the system answer (null on failure)
 * @property systemFailureReason short failure reason for logs/telemetry (null on success)
 * @property systemElapsedMs system-DNS resolution wall time
 * @property upstreamOutcome upstream path resolution outcome
 * @property upstreamClass [AddressClass] of the upstream answer (null on failure)
 * @property upstreamFailureReason short failure reason for logs/telemetry (null on success)
 * @property upstreamElapsedMs upstream path resolution wall time
 * @property addressesOverlap whether the resolved address sets intersect; null when either leg
 *   did not produce addresses
 * @property elapsedMs total probe wall time
 * @property probeGeneration probe id
 */
internal data class HostReachability(
    val host: String,
    val systemOutcome: ResolveOutcome,
    val systemClass: AddressClass?,
    val systemFailureReason: FailureReason?,
    val systemElapsedMs: Long,
    val upstreamOutcome: ResolveOutcome,
    val upstreamClass: AddressClass?,
    val upstreamFailureReason: FailureReason?,
    val upstreamElapsedMs: Long,
    val addressesOverlap: Boolean?,
    val elapsedMs: Long,
    val probeGeneration: Int,
) {
    /**
     * True when either leg answered with a loopback or unspecified address.
     */
    val sinkholed: Boolean
        get() = systemClass.isSinkhole || upstreamClass.isSinkhole

    /**
     * A null class means the leg produced no answer, so a failed leg never counts as sinkholed.
     * Only LOOPBACK and UNSPECIFIED count; every other class, including a mismatch between the two
     * legs, leaves sinkholed false.
     */
    private val AddressClass?.isSinkhole: Boolean
        get() = this == AddressClass.LOOPBACK || this == AddressClass.UNSPECIFIED
}
