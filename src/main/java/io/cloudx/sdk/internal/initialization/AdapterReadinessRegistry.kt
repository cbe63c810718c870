package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

internal class AdapterReadinessRegistry {

    private enum class Readiness { Ready, Failed }

    // Invoked whenever a network concludes as Ready.
    @Volatile
    private var onReady: ((AdNetwork) -> Unit)? = null

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterReadinessRegistry")
    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    /**
     * Concurrent set so markStarted and inProgress can run from different threads.
     */
    private val started: MutableSet<AdNetwork> = Collections.newSetFromMap(ConcurrentHashMap())
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    fun setOnReadyListener(listener: (AdNetwork) -> Unit) {
        onReady = listener
    }

    /** Records that [network]'s `init` was dispatched. */
    fun markStarted(network: AdNetwork) {
        started.add(network)
    }

    fun markReady(network: AdNetwork) = conclude(network, Readiness.Ready)

    fun markFailed(network: AdNetwork) = conclude(network, Readiness.Failed)

    /**
     * Terminal, non-transitive state. First terminal write wins; later calls are no-ops, and the
     * latch completes only when a concluding call actually wins.
     */
    private fun conclude(network: AdNetwork, readiness: Readiness) {
        // putIfAbsent makes the first Ready or Failed stick atomically, so a markReady after
        // markFailed neither flips the state nor fires onReady.
        if (states.putIfAbsent(network, readiness) != null) return

        // Waiters and concluders share one latch through getOrPut, so a waiter that passed the
        // state check just before this call is still released.
        latchFor(network).complete(Unit)

        if (readiness == Readiness.Ready) {
            // A throwing listener is logged and swallowed so conclude still returns normally; it
            // runs on the concluding caller's thread.
            runCatching { onReady?.invoke(network) }
                .onFailure { logger.e("Ready listener failed for $network", it) }
        }
    }

    /** True iff [network] was marked started. */
    fun isStarted(network: AdNetwork): Boolean = network in started

    /**
     * Suspends until [network]'s init concludes (Ready or Failed) or the caller's coroutine is
     * cancelled. Registers no per-call listener; cancellation is left to the awaiting coroutine.
     *
     * Returns immediately when (a) the network's init already concluded, or (b) [network] was never
     * started — there is no signal to await.
     */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        if (states[network] != null) return
        if (!isStarted(network)) return
        // If init concluded between the checks above, the latch is already complete and await
        // returns at once.
        latchFor(network).await()
    }

    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> =
        latches.getOrPut(network) { CompletableDeferred() }

    fun isReady(network: AdNetwork): Boolean = states[network] == Readiness.Ready

    fun isFailed(network: AdNetwork): Boolean = states[network] == Readiness.Failed

    /** Dispatched but not yet concluded. */
    fun inProgress(): Set<AdNetwork> =
        started.filterNotTo(mutableSetOf()) { states.containsKey(it) }
}
