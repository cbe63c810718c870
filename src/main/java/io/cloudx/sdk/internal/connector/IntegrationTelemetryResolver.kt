package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.jvm.functions.Function2

/**
 * Attaches optional integration telemetry bridges (e.g. the `integration-gam-prebid` artifact) by
 * reflection and forwards their events into the tracker, so no type crosses the artifact boundary and
 * there is no compile dependency.
 */
internal object IntegrationTelemetryResolver {

    private val logger = CXLogger.forComponent("IntegrationTelemetryResolver")

    data class Candidate(val className: String, val source: String)

    val DEFAULT_CANDIDATES = listOf(
        Candidate(
            className = "io.cloudx.integration.gam.internal.GamTelemetryBridge",
            source = "integration-gam-prebid",
        ),
    )

    /**
     * Loads each present bridge and offers it a drain. Events drained before attach returns are
     * buffered and replayed if the bridge accepts, and discarded if it declines.
     */
    fun resolveAndAttach(
        tracker: EventTelemetryTracker,
        candidates: List<Candidate> = DEFAULT_CANDIDATES,
    ) {
        for (candidate in candidates) {
            // An absent class skips this candidate before any gate or drain is built.
            val bridge = AdapterObjectLoader.load(candidate.className, logger) ?: continue

            // One gate per candidate, so each bridge has its own buffer and its own one-time
            // warnings.
            val drainGate = DrainGate(candidate.source, tracker)

            val drain: (event: String, payloadJson: String) -> Unit = { event, payloadJson ->
                drainGate.drain(event, payloadJson)
            }

            val attached = try {
                // The Kotlin lambda is a Function2, matching the looked-up signature; a null or
                // non-Boolean result counts as declined.
                bridge.javaClass.getMethod("attach", String::class.java, Function2::class.java)
                    .invoke(bridge, SECRET, drain) as? Boolean ?: false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.e("Bridge attach failed for ${candidate.className}", e)
                false
            }

            if (attached) {
                // Events the bridge drained during attach sit in the buffer and are emitted here
                // before direct emission starts.
                drainGate.enableAndReplay()
                logger.i("Attached integration telemetry bridge: ${candidate.className}")
            } else {
                // With pending null and enabled false, every later drain from this bridge is
                // dropped.
                drainGate.discard()
                logger.d("Integration telemetry bridge declined attach: ${candidate.className}")
            }
        }
    }

    private class DrainGate(
        private val source: String,
        tracker: EventTelemetryTracker,
    ) {

        /**
         * Weak so the drain does not keep the tracker alive. Every emission funnels through [emit]
         * so the liveness check covers both the post-attach and replay paths.
         */
        private val trackerRef = WeakReference(tracker)

        private var warnedOnCollectedTracker = false

        /**
         * When the drain outlives its tracker, events are dropped; this is reported once so host
         * logs show why the integration telemetry went quiet.
         */
        private fun emit(event: String, payloadJson: String) {
            val liveTracker = trackerRef.get()
            if (liveTracker != null) {
                liveTracker.trackIntegrationEvent(source, event, payloadJson)
            } else {
                // The flag is flipped under the lock so concurrent drains warn at most once; the
                // log call runs outside it.
                val shouldWarn = synchronized(lock) {
                    if (warnedOnCollectedTracker) {
                        false
                    } else {
                        warnedOnCollectedTracker = true
                        true
                    }
                }
                if (shouldWarn) {
                    logger.w(
                        "Dropping integration telemetry from $source: the drain outlived the " +
                            "tracker it was attached to (SDK re-initialized or deinitialized)"
                    )
                }
            }
        }

        /**
         * [pending] buffers events until replay; once replay finishes it is null and the volatile
         * [enabled] is set, so steady-state drains never touch the lock.
         */
        private val lock = Any()
        private var pending: ArrayDeque<Pair<String, String>>? = ArrayDeque()
        @Volatile
        private var enabled = false
        private var warnedOnOverflow = false

        fun drain(event: String, payloadJson: String) {
            // Fast path after replay: one volatile read, no lock.
            if (enabled) {
                emit(event, payloadJson)
                return
            }
            val immediate: Boolean = synchronized(lock) {
                val backlog = pending
                when {
                    // No buffer: either replay finished or the gate was discarded; the volatile
                    // decides between direct emit and drop.
                    backlog == null -> enabled
                    // At 64 queued events, the 65th and later are dropped until replay empties the
                    // buffer; the warning is logged once per gate.
                    backlog.size >= MAX_BUFFERED -> {
                        if (!warnedOnOverflow) {
                            warnedOnOverflow = true
                            logger.w(
                                "Buffer full at $MAX_BUFFERED pre-attach events from $source; " +
                                    "dropping further events until the backlog replay completes"
                            )
                        }
                        false
                    }
                    else -> {
                        backlog.addLast(event to payloadJson)
                        false
                    }
                }
            }
            // Emits outside the lock so a slow tracker does not block other drains; true only when
            // the gate was enabled between the volatile read and the lock.
            if (immediate) emit(event, payloadJson)
        }

        /**
         * Replays buffered events in order, emitting outside the lock, then switches to direct emission.
         */
        fun enableAndReplay() {
            while (true) {
                val next = synchronized(lock) {
                    // Null means replay already finished or the gate was discarded, so there is
                    // nothing to do.
                    val backlog = pending ?: return
                    if (backlog.isEmpty()) {
                        // Clearing the buffer and enabling happen under the same lock, so an event
                        // drained during replay is appended behind the backlog and keeps its
                        // order.
                        pending = null
                        enabled = true
                        return
                    }
                    // One event per lock acquisition, so drains can keep appending while the
                    // previous event is emitted.
                    backlog.removeFirst()
                }
                emit(next.first, next.second)
            }
        }

        fun discard() {
            synchronized(lock) { pending = null }
        }
    }

    private const val SECRET = "cx-integration-bridge-v1"

    /**
     * Only bounds the pre-attach buffer; after replay, events go straight to the tracker.
     */
    private const val MAX_BUFFERED = 64
}
