package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds one session's nuid, sessionId, timestamps and ad opportunity counter in stateRepo.
 * Lifecycle collection begins as soon as an instance is constructed.
 */
internal class CXNeftaService internal constructor(
    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val logger = CXLogger.forComponent("CXNeftaService")

    /**
     * Guards all [stateRepo] reads and writes so that compound read-modify-write
     * operations (load → modify → save) are atomic. Without this lock, a lifecycle
     * event, [recordLastActive], and [incrementAndSnapshotState] running concurrently
     * could clobber each other's updates — e.g. an ad cycle incrementing the counter
     * might overwrite a concurrent [recordLastActive] write, losing the
     * lastActiveTimestamp update.
     */
    private val stateMutex = Mutex()

    /** Current Nefta state. */
    val state: NeftaState get() = stateRepo.state

    /**
     * Events are handled one at a time, so an ON_STOP that arrives during an ON_START init call is
     * recorded only after that session has been saved.
     */
    private val job: Job = scope.launch {
        appLifecycleEvents.collect { event ->
            when (event) {
                Lifecycle.Event.ON_START -> startOrResumeSession()
                Lifecycle.Event.ON_STOP -> recordLastActive()
                else -> Unit
            }
        }
    }

    /**
     * After this, no lifecycle event updates the state any more.
     */
    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    // ---------------------------------------------------------------------------
    // Session lifecycle
    // ---------------------------------------------------------------------------

    /**
     * Called on every foreground event. Resumes the current session if the last activity
     * was within [SESSION_TIMEOUT_MS], otherwise starts a new one.
     *
     * The state is read and written under [stateMutex]; the lock is released while the
     * init request is in flight.
     */
    private suspend fun startOrResumeSession() {
        val now = clock()

        // Phase 1: read-only check — if within timeout, just refresh lastActive and return.
        val oldState: NeftaState
        stateMutex.withLock {
            oldState = state
            val elapsed = now - oldState.lastActiveTimestamp
            // A lastActiveTimestamp of 0 means no earlier activity, so a new session always
            // starts. Example: last active 10 minutes ago gives 600,000 ms, below 1,800,000 ms, so
            // the session resumes.
            if (oldState.lastActiveTimestamp != 0L && elapsed < SESSION_TIMEOUT_MS) {
                logger.d("Session resumed (inactive ${elapsed / 1000}s, within timeout)")
                stateRepo.save(oldState.copy(lastActiveTimestamp = now))
                return
            }
        }

        // Phase 2: outside the lock — network call (can take seconds).
        // Reads are safe: oldState is an immutable snapshot copied above.
        val sessionId = if (oldState.lastActiveTimestamp == 0L) 0 else oldState.sessionId + 1
        // sessionId is 0 for the very first session and the previous id + 1 after a timeout. When
        // the init call fails, the stored nuid is kept.
        val newNuid = initNeftaSession(oldState.nuid, sessionId) ?: oldState.nuid

        // Phase 3: write — re-read from state so concurrent increments made during
        // the network call are not clobbered.
        stateMutex.withLock {
            // Fields other than the ones set below come from the state as it is now.
            // adOpportunityId restarts at 0 for every new session.
            val current = state
            stateRepo.save(
                current.copy(
                    nuid = newNuid,
                    sessionId = sessionId,
                    sessionStartTimestamp = now,
                    lastActiveTimestamp = now,
                    adOpportunityId = 0,
                )
            )
        }
        logger.d("New session started: sessionId=$sessionId, nuid=$newNuid")
    }

    /**
     * Fires a Nefta init call and returns the server-assigned nuid.
     *
     * Best-effort: on failure, returns `null` and the caller should fall back to
     * the local `currentNuid`.
     */
    private suspend fun initNeftaSession(currentNuid: String, sessionId: Int): String? {
        val headers = requestProvider.buildHeaders(currentNuid)
        val requestBody = requestProvider.buildInitRequest(currentNuid, sessionId)
        val result = api.init(requestBody, headers)
        if (result is CXResult.Failure) {
            logger.w("Nefta init failed: ${result.error.formattedMessage}")
        }
        // Null both on failure and when the response carries no nuid.
        return result.successOrNull()?.nuid
    }

    // ---------------------------------------------------------------------------
    // Ad cycle gate
    // ---------------------------------------------------------------------------

    /**
     * Called once per ad request cycle (not per fill attempt). Increments the ad opportunity ID
     * counter and returns the updated [NeftaState].
     *
     * Holds [stateMutex] for the entire load → modify → persist sequence so that a
     * concurrent [recordLastActive] or [startOrResumeSession] cannot overwrite these
     * writes.
     */
    suspend fun incrementAndSnapshotState(): NeftaState = stateMutex.withLock {
        // The first cycle after a new session returns adOpportunityId 1.
        val updated = state.copy(adOpportunityId = state.adOpportunityId + 1)
        stateRepo.save(updated)
        updated
    }

    // ---------------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------------

    /**
     * Saves the current timestamp as [NeftaState.lastActiveTimestamp] so that the next
     * foreground event can correctly compute session expiry.
     * Called on [Lifecycle.Event.ON_STOP], NOT inside [incrementAndSnapshotState].
     *
     * Acquires [stateMutex] to prevent concurrent modification.
     */
    private suspend fun recordLastActive() = stateMutex.withLock {
        // The time is read inside the lock, so it is never older than a write already made under
        // the lock.
        stateRepo.save(state.copy(lastActiveTimestamp = clock()))
    }

}
