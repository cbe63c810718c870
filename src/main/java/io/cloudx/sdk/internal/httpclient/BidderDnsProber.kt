package io.cloudx.sdk.internal.httpclient

import android.os.Build
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Populates [BidderReachabilityStore].
 *
 * Fires up to two parallel resolutions per host and races each against a wall-clock deadline:
 * one via [systemResolver], one via [upstreamResolver] (cache-bypassed, only on API 29+).
 * Per-host budget is [PER_HOST_TIMEOUT_MS] by default; concurrency is bounded by
 * [MAX_CONCURRENT_HOSTS] by default. A lookup that misses the budget is cancelled and
 * reported as missing.
 *
 * All resolution errors (timeout, NXDOMAIN, etc.) are observations, not failures. The
 * actual policy decisions are made by [BidderReachability.evaluate]; this class only
 * orchestrates I/O.
 */
internal class BidderDnsProber(
    /**
     * System-path resolver; defaults to [io.cloudx.sdk.internal.httpclient.CloudXResilientDns.systemResolver].
     */
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    /**
     * Cache-bypassed resolver — see [CacheBypassHostResolver]. Defaults to it on API 29+
     * and `null` on older devices, where the prober runs only a single (system) resolution
     * per host.
     */
    private val upstreamResolver: HostResolver? = defaultUpstreamResolver(),
    private val perHostTimeoutMs: Long = PER_HOST_TIMEOUT_MS,
    maxConcurrentHosts: Int = MAX_CONCURRENT_HOSTS,
    private val store: BidderReachabilityStore,
    /**
     * Scope for the internal async resolutions and budgets. Default scope uses a
     * supervisor on the IO dispatcher; tests pass their own.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("BidderDnsProber")
    /**
     * Permits must be at least 1, because the coroutine Semaphore rejects zero or negative counts
     * at construction.
     */
    private val hostPermits = Semaphore(maxConcurrentHosts)

    /**
     * Probe [byNetwork]. Cancellation passes through; any other exception is logged
     * instead of thrown. Concurrency is bounded by [hostPermits].
     */
    suspend fun probe(byNetwork: Map<AdNetwork, List<String>>) {
        try {
            // Every result of this probe is tagged with the same store generation.
            val generation = store.currentGeneration()
            val networkToCoroutines = byNetwork
            .filterValues { it.isNotEmpty() } // skip networks without hosts
            .mapValues { (_, hosts) ->
                hosts.map { host ->
                    scope.async {
                        // The permit is held for the whole measurement, so with 4 permits at most
                        // 4 hosts, or 8 lookups, are in flight at once.
                        hostPermits.withPermit { measure(host, generation) }
                    }
                }
            }

            // awaitAll keeps host order; if any measurement throws, nothing is published and the
            // probe is abandoned.
            val published = networkToCoroutines.mapValues { (_, deferred) ->
                deferred.awaitAll()
            }
            // Publishing only after every host settles means the store never sees a partial
            // snapshot.
            store.publish(published)
            logSummary(published)
        } catch (ce: CancellationException) {
            // Rethrown so cancellation of the caller is not swallowed by the generic catch below.
            throw ce
        } catch (e: Exception) {
            logger.d("Probe abandoned: $e")
        }
    }

    private suspend fun <T> Deferred<T>.awaitWithin(budget: Deferred<Unit>): T? =
        select<T?> {
            // select prefers the first clause, so an answer that is already available wins even
            // after the budget has elapsed.
            onAwait { it }
            // A missed budget yields null, and the late lookup is cancelled.
            budget.onJoin { null }
        }.also { if (it == null) cancel() }

    private suspend fun measure(host: String, generation: Int): HostReachability {
        // Both lookups run concurrently and share one wall-clock budget; each answer
        // carries the time it took from the common start mark.
        val clock = TimeSource.Monotonic.markNow()
        val systemAnswer = scope.async {
            val answer = try {
                Result.success(systemResolver.resolve(host))
            } catch (e: Exception) {
                Result.failure(e)
            }
            answer to clock.elapsedNow()
        }

        // upstream != null tells evaluate whether a second lookup was attempted, so "not
        // attempted" differs from "missed budget".
        val upstream = upstreamResolver
        val upstreamAnswer = upstream?.let {
            scope.async {
                val answer = try {
                    Result.success(it.resolve(host))
                } catch (e: Exception) {
                    Result.failure(e)
                }
                answer to clock.elapsedNow()
            }
        }

        // One budget for both lookups: the probe bounds wall time, not individual waits.
        val budget = scope.async { delay(perHostTimeoutMs) }
        return try {
            val systemPair = systemAnswer.awaitWithin(budget)
            // The upstream wait gets only what remains of the shared budget after the system wait.
            val upstreamPair = upstreamAnswer?.awaitWithin(budget)
            // This is the fallback time for a missing answer: if the system lookup answers at 150
            // ms and upstream misses a 2000 ms budget, upstream is reported at about 2000 ms.
            val elapsedMs = clock.elapsedNow().inWholeMilliseconds
            BidderReachability.evaluate(
                host,
                systemPair?.first,
                upstreamPair?.first,
                elapsedMs,
                systemPair?.second?.inWholeMilliseconds ?: elapsedMs,
                upstreamPair?.second?.inWholeMilliseconds ?: elapsedMs,
                upstream != null,
                generation
            )
        } finally {
            // Cancelled so the delay coroutine does not outlive the measurement.
            budget.cancel()
        }
    }

    private fun logSummary(snapshot: Map<AdNetwork, List<HostReachability>>) {
        if (snapshot.isEmpty()) return
        val sinkholed = snapshot.filterValues { entries -> entries.any { it.sinkholed } }.keys
        val message = if (sinkholed.isEmpty()) {
            "Probed ${snapshot.size} bidder(s); no sinkholed hosts"
        } else {
            "Probed ${snapshot.size} bidder(s); sinkholed hosts for ${sinkholed.joinToString { it.networkName }}"
        }
        logger.i(message)
    }

    companion object {
        private const val MAX_CONCURRENT_HOSTS = 4

        /** Default per-host resolution budget. */
        private const val PER_HOST_TIMEOUT_MS: Long = 2_000L

        /**
         * Cache-bypassed resolver on API 29+; `null` on older devices, where probing
         * resolves through the system resolver only.
         */
        fun defaultUpstreamResolver(): HostResolver? =
            if (Build.VERSION.SDK_INT >= 29) CacheBypassHostResolver(PER_HOST_TIMEOUT_MS)
            else null

    }
}
