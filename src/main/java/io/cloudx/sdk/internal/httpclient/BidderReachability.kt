package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Pure classification from two resolution results to the per-host [HostReachability].
 *
 * Kept free of android/okhttp/coroutines so it stays identical whether the resolver
 * underneath is the system one or the cache-bypass one.
 */
internal object BidderReachability {

    /**
     * @param host the configured host, recorded verbatim
     * @param systemResult the cached (system) resolver's outcome, or `null` when it did not finish
     *   inside the budget; it then carries no address class
     * @param bypassResult the bypass resolver's outcome, or `null` when it timed out
     */
    fun evaluate(
        host: String,
        systemResult: Result<List<InetAddress>>?,
        bypassResult: Result<List<InetAddress>>?,
        timeoutMs: Long,
        systemElapsedMs: Long = timeoutMs,
        bypassElapsedMs: Long = timeoutMs,
        bypassObserved: Boolean = true,
        generation: Int = 1,
    ): HostReachability {
        val system = toOutcome(systemResult)
        // An unobserved bypass reports UNAVAILABLE instead of going through toOutcome, so a null
        // bypassResult means TIMEOUT only when the bypass was actually observed.
        val bypass = if (bypassObserved) toOutcome(bypassResult) else Resolved(ResolveOutcome.UNAVAILABLE)

        // A failed or timed-out result contributes an empty list here, which sends it to the null
        // branch below.
        val systemAddresses = systemResult?.getOrNull().orEmpty()
        val bypassAddresses = bypassResult?.getOrNull().orEmpty()
        val consistent = if (systemAddresses.isEmpty() || bypassAddresses.isEmpty()) {
            // Reported only when BOTH resolvers answered. A resolver that did not answer proves
            // nothing about consistency.
            null
        } else {
            // Any shared address counts as agreement: system [A, B] and bypass [B, C] give true.
            // Whole lists do not have to match. Comparison uses InetAddress equality, which
            // compares the IP and ignores the hostname.
            systemAddresses.any { it in bypassAddresses }
        }

        return HostReachability(
            host = host,
            systemOutcome = system.outcome,
            systemClass = system.addressClass,
            systemFailureReason = system.failureReason,
            systemElapsedMs = systemElapsedMs,
            upstreamOutcome = bypass.outcome,
            upstreamClass = bypass.addressClass,
            upstreamFailureReason = bypass.failureReason,
            upstreamElapsedMs = bypassElapsedMs,
            addressesOverlap = consistent,
            elapsedMs = maxOf(systemElapsedMs, bypassElapsedMs),
            probeGeneration = generation,
        )
    }

    private fun toOutcome(result: Result<List<InetAddress>>?): Resolved {
        // A null result means the resolver did not finish inside the budget, so it is reported as
        // TIMEOUT with no class and no reason.
        if (result == null) return Resolved(ResolveOutcome.TIMEOUT)

        result.exceptionOrNull()?.let { error ->
            return when (error) {
                is DnsTimeoutException -> Resolved(ResolveOutcome.TIMEOUT)
                // No usable network or resolver: a failure, with the reason recorded.
                is DnsUnavailableException -> Resolved(
                    ResolveOutcome.FAILED,
                    failureReason = failureReason(error),
                )
                // Authoritative: the resolver answered that the name does not exist.
                is UnknownHostException -> Resolved(ResolveOutcome.NXDOMAIN)
                is InterruptedException -> Resolved(
                    ResolveOutcome.FAILED,
                    failureReason = FailureReason.INTERRUPTED,
                )
                else -> Resolved(ResolveOutcome.FAILED, failureReason = FailureReason.UNKNOWN)
            }
        }

        // This cannot throw, since any failure already returned above.
        val addresses = result.getOrThrow()
        // An empty list is a null answer, not a successful empty one, so it is reported
        // like NXDOMAIN instead of reaching the success branch.
        if (addresses.isEmpty()) return Resolved(ResolveOutcome.NXDOMAIN)

        return Resolved(
            outcome = ResolveOutcome.ANSWERED,
            addressClass = dominantClass(addresses),
        )
    }

    /** Why a resolver-unavailable failure happened. */
    private fun failureReason(error: DnsUnavailableException): FailureReason = when {
        // This is checked before the cause, so a no-network error is reported as such even when
        // its cause is an interrupt.
        error is NoActiveNetworkException -> FailureReason.NO_ACTIVE_NETWORK
        error.cause is InterruptedException -> FailureReason.INTERRUPTED
        else -> FailureReason.RESOLVER_UNAVAILABLE
    }

    /** Returns the most worrying class present, in the order documented on [AddressClass]. */
    private fun dominantClass(addresses: List<InetAddress>): AddressClass {
        // Public addresses map to null, so an all-public answer leaves this empty and falls back
        // to PUBLIC below.
        val present = addresses.mapNotNull(::nonPublicClassOrNull)
        return present.minByOrNull(::severity) ?: AddressClass.PUBLIC
    }

    /**
     * Lower is more worth reporting: a blackhole or loopback outranks a private address,
     * which outranks a public one. `LOOPBACK` and `UNSPECIFIED` share the top tier —
     * [dominantClass] breaks the tie by iteration order, so a host resolving to BOTH reports
     * whichever the resolver listed first.
     */
    private fun severity(addressClass: AddressClass): Int = when (addressClass) {
        AddressClass.LOOPBACK, AddressClass.UNSPECIFIED -> 0
        AddressClass.PRIVATE -> 1
        AddressClass.PUBLIC -> 2
    }

    /** Maps one address onto a class, or null when it is plainly public. */
    private fun nonPublicClassOrNull(address: InetAddress): AddressClass? {
        // Loopback is tested before any-local, so one address never gets both classes.
        if (address.isLoopbackAddress) return AddressClass.LOOPBACK
        if (address.isAnyLocalAddress) return AddressClass.UNSPECIFIED
        if (address.isLinkLocalAddress || address.isSiteLocalAddress) return AddressClass.PRIVATE
        // IPv6 unique-local fc00::/7 is not covered by isSiteLocalAddress (that is fec0::/10).
        if (address is Inet6Address && (address.address[0].toInt() and 0xFE) == 0xFC) {
            return AddressClass.PRIVATE
        }
        if (address is Inet4Address && address.address.size == 4 && address.address[0].toInt() == 0) {
            return AddressClass.UNSPECIFIED // 0.0.0.0/8
        }
        return null
    }

    /**
     * addressClass is set only for ANSWERED, and failureReason only for FAILED.
     */
    private data class Resolved(
        val outcome: ResolveOutcome,
        val addressClass: AddressClass? = null,
        val failureReason: FailureReason? = null,
    )
}
