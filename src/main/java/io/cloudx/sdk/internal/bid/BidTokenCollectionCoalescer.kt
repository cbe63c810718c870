package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coalesces bid-token collection per (network, optional ad unit, optional format) key.
 *
 * Background collections ([launch]) are registered in an in-flight map so that later callers join
 * them instead of starting a second collection. On-demand callers ([collect]) claim a registered
 * background collection when one exists, which keeps that collection from storing its token via
 * [onCollected], and otherwise start their own unregistered collection.
 */
internal class BidTokenCollectionCoalescer(
    private val collectOne: suspend (
        adNetwork: AdNetwork,
        cloudXAdFormat: CloudXAdFormat,
        cloudXAdUnitId: String
    ) -> CXResult<Bundle>,
    private val scope: CoroutineScope,
    // Receives each non-empty token collected by a background flight that no caller claimed.
    private val onCollected: (
        network: AdNetwork,
        cloudXAdUnitId: String,
        format: CloudXAdFormat,
        bundle: Bundle
    ) -> Unit = { _, _, _, _ -> },
    // Upper bound on bounded collections running at once.
    private val launchParallelism: Int = 4,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("BidTokenCollectionCoalescer")
    private val inFlight = ConcurrentHashMap<Key, InFlight>()

    /**
     * Guards the in-flight map together with the claim flags of its flights.
     */
    private val inFlightLock = Any()

    // At most [launchParallelism] bounded collections call [collectOne] at once; the rest wait for a permit.
    private val launchPermits = Semaphore(launchParallelism)

    /**
     * [Key] under [network]'s [BidTokenScope]: the ad unit is kept only for placement-scoped
     * networks and the format only for format-scoped ones.
     */
    private fun keyFor(network: AdNetwork, cloudXAdFormat: CloudXAdFormat, cloudXAdUnitId: String): Key {
        // Example: for a network with neither placement nor format scope, every ad unit and format
        // maps to Key(network, null, null), so they all share one flight.
        val policy = network.bidTokenScope()
        return Key(
            network = network,
            adUnitId = cloudXAdUnitId.takeIf { policy.isPlacementScoped },
            adFormat = cloudXAdFormat.name.takeIf { policy.isFormatScoped }
        )
    }

    /**
     * Get a bid token for the given network, format and ad unit, waiting at most [timeoutMs].
     *
     * Joins (and claims) a registered background collection for the same key if there is one,
     * otherwise starts an on-demand collection bounded by [timeoutMs].
     */
    suspend fun collect(
        network: AdNetwork,
        cloudXAdFormat: CloudXAdFormat,
        cloudXAdUnitId: String,
        timeoutMs: Long,
    ): CXResult<Bundle> {
        // Claim-or-start must be atomic with respect to other callers and completing flights.
        val (flight, deferred) = synchronized(inFlightLock) {
            // A claimed flight leaves the map, so a later background launch for the same key
            // starts a fresh collection instead of joining the claimed one.
            val claimed = claimLocked(network, cloudXAdFormat, cloudXAdUnitId)
            val deferred = claimed?.deferred
                ?: startLocked(network, cloudXAdFormat, cloudXAdUnitId, Origin.AUCTION, bounded = false, timeoutMs = timeoutMs)
            claimed to deferred
        }
        return awaitBounded(network, deferred, timeoutMs, flight)
    }

    /**
     * Takes the registered flight for the key out of the map and marks it claimed, so it will not
     * store its token. Must be called while holding [inFlightLock].
     */
    private fun claimLocked(network: AdNetwork, cloudXAdFormat: CloudXAdFormat, cloudXAdUnitId: String): InFlight? {
        val key = keyFor(network, cloudXAdFormat, cloudXAdUnitId)
        val flight = inFlight[key] ?: return null
        flight.claimed = true
        // Removes the entry only if it still maps to this flight, so another flight registered
        // under the key is left in place.
        inFlight.remove(key, flight)
        logger.i("Claiming in-flight bid token collection for $network/$cloudXAdFormat/$cloudXAdUnitId")
        return flight
    }

    // Runs after a timeout, when the flight is already out of the map. Clearing the flag lets it
    // store its token once it finishes, provided that happens before it reads the flag under the
    // lock.
    private fun releaseClaim(flight: InFlight) {
        synchronized(inFlightLock) {
            flight.claimed = false
        }
    }

    /**
     * Fire-and-forget background collection. Every [origin] starts a registered background flight;
     * [bounded] decides whether the collection waits for one of the [launchParallelism] permits.
     */
    fun launch(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: LaunchOrigin,
        bounded: Boolean = true,
    ) {
        start(network, adFormat, adUnitId, Origin.BACKGROUND, bounded = bounded, timeoutMs = null)
    }

    /**
     * Cancel the collector scope.
     */
    fun cancel() {
        // Once the scope is cancelled, running jobs complete their deferreds with an internal
        // error. Later starts get a job that never runs and is completed by the handler.
        scope.cancel()
    }

    /**
     * Wait for [deferred] and return its result, or a timeout failure once [timeoutMs] elapses. The
     * collection itself keeps running. When a claimed [flight] times out, its claim is released so
     * that it may still store its token.
     */
    private suspend fun awaitBounded(
        network: AdNetwork,
        deferred: Deferred<CXResult<Bundle>>,
        timeoutMs: Long,
        flight: InFlight? = null,
    ): CXResult<Bundle> =
        withTimeoutOrNull(timeoutMs) { deferred.await() }
            ?: run {
                flight?.let(::releaseClaim)
                CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                    "Bid token collection for $network exceeded ${timeoutMs}ms"
                )
            }

    /**
     * [startLocked] under [inFlightLock].
     */
    private fun start(
        network: AdNetwork,
        cloudXAdFormat: CloudXAdFormat,
        cloudXAdUnitId: String,
        origin: Origin,
        bounded: Boolean,
        timeoutMs: Long?,
    ): Deferred<CXResult<Bundle>> = synchronized(inFlightLock) {
        startLocked(network, cloudXAdFormat, cloudXAdUnitId, origin, bounded, timeoutMs)
    }

    /**
     * Starts a collection and returns its result deferred. BACKGROUND flights are registered in the
     * in-flight map and join an already registered flight for the same key instead of starting one.
     * [bounded] collections wait for a launch permit; a non-null [timeoutMs] limits the collection.
     * Must be called while holding [inFlightLock].
     */
    private fun startLocked(
        network: AdNetwork,
        cloudXAdFormat: CloudXAdFormat,
        cloudXAdUnitId: String,
        origin: Origin,
        bounded: Boolean,
        timeoutMs: Long?,
    ): Deferred<CXResult<Bundle>> {
        val key = keyFor(network, cloudXAdFormat, cloudXAdUnitId)

        val ownDeferred = CompletableDeferred<CXResult<Bundle>>()
        val flight = InFlight(origin, ownDeferred)
        val listed = origin == Origin.BACKGROUND
        if (listed) {
            // When a flight is already registered, the new flight and its deferred are dropped
            // without launching a job. The caller gets the existing result.
            inFlight.putIfAbsent(key, flight)?.let { existing ->
                logger.i("Joining in-flight bid token collection for $network/$cloudXAdFormat/$cloudXAdUnitId")
                return existing.deferred
            }
        }

        val job = scope.launch {
            val result: CXResult<Bundle> = try {
                // A collector exception is kept aside and rethrown below; cancellation passes through.
                var threw: Throwable? = null
                // Only bounded collections wait for a permit. The permit is held just for the
                // duration of `collectOne`.
                val ask: suspend () -> CXResult<Bundle> = {
                    if (!bounded) collectOne(network, cloudXAdFormat, cloudXAdUnitId)
                    else launchPermits.withPermit { collectOne(network, cloudXAdFormat, cloudXAdUnitId) }
                }
                val guarded: suspend () -> CXResult<Bundle>? = {
                    try {
                        ask()
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Throwable) {
                        // A thrown collector exception and a timeout both leave `collected` null.
                        // Recording the exception here lets it be reported as an internal error
                        // rather than a timeout.
                        threw = t
                        null
                    }
                }

                // A null [timeoutMs] collects untimed.
                val collected = when {
                    // For auction flights this limit is the same `timeoutMs` that the caller's
                    // `awaitBounded` applies. Here it also cancels the collection.
                    timeoutMs != null -> withTimeoutOrNull(timeoutMs) { guarded() }
                    else -> guarded()
                }
                threw?.let { throw it }
                collected
                    ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                        "Bid token collection for $network did not answer within ${timeoutMs}ms"
                    )
            } catch (t: Throwable) {
                logger.e("Bid token collection did not complete for $network", t)
                // The flight is removed before completing its deferred, so new background launches
                // do not join a finished flight.
                if (listed) inFlight.remove(key, flight)
                ownDeferred.complete(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                        "Bid token collection did not complete for $network: ${t.message}",
                        t
                    )
                )
                // The deferred is already completed, so the completion handler does nothing.
                // Rethrowing only lets the job end as cancelled.
                if (t is CancellationException) throw t
                return@launch
            }

            // One synchronized step: remove the flight AND read the claim, which [releaseClaim]
            // changes under the same lock.
            val coalescedOnClaimed = synchronized(inFlightLock) {
                // A claim taken before this point suppresses the store. A claim released by a
                // timed-out caller before this point allows it.
                if (listed) inFlight.remove(key, flight)
                flight.claimed
            }

            // Only unclaimed background flights store a non-empty token; a store failure never
            // keeps the deferred from completing.
            var storeFailure: Throwable? = null
            // Auction flights never store, and neither do empty bundles or failures. A successful
            // empty bundle is still returned to callers.
            result.successOrNull()
                ?.takeIf { !it.isEmpty && origin == Origin.BACKGROUND && !coalescedOnClaimed }
                ?.let { bundle ->
                    try {
                        onCollected(network, cloudXAdUnitId, cloudXAdFormat, bundle)
                    } catch (t: Throwable) {
                        storeFailure = t
                        logger.e("Storing collected bid token failed for $network", t)
                    }
                }
            // The deferred completes only after the store attempt, so joined callers resume after
            // the token has been handed to onCollected.
            ownDeferred.complete(result)
            (storeFailure as? CancellationException)?.let { throw it }
        }

        // Covers a job that ended without completing the deferred, e.g. one cancelled before it started.
        job.invokeOnCompletion {
            // The handler can run at once in the calling thread, which still holds `inFlightLock`.
            // This is harmless, since the lock is reentrant.
            if (!ownDeferred.isCompleted) {
                if (listed) inFlight.remove(key, flight)
                ownDeferred.complete(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                        "Bid token collection scope inactive for $network"
                    )
                )
            }
        }
        return ownDeferred
    }

    private class InFlight(val origin: Origin, val deferred: CompletableDeferred<CXResult<Bundle>>) {
        /**
         * Set while an on-demand caller holds this flight; a claimed flight does not store its
         * token. Read and written under [inFlightLock].
         */
        var claimed: Boolean = false
    }

    // The format is keyed by its enum name; a null field means that dimension is not part of the
    // key.
    private data class Key(val network: AdNetwork, val adUnitId: String?, val adFormat: String?)

    private enum class Origin { BACKGROUND, AUCTION }
}
