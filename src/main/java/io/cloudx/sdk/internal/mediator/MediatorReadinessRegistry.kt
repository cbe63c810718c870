package io.cloudx.sdk.internal.mediator

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks mediator initialization finalization so every caller observes the
 * first terminal result. A core initialization failure leaves its mediator as
 * non-ready for the current SDK session.
 */
class MediatorReadinessRegistry {
    private enum class Readiness { Ready, Failed }

    /**
     * A missing name means still pending; isReady treats pending the same as Failed.
     */
    private val states = ConcurrentHashMap<String, Readiness>()

    /** First terminal result wins; a later failure cannot replace readiness. */
    fun markReady(mediatorName: String) {
        // putIfAbsent is atomic here, so racing ready and failed calls for one name settle on one
        // result.
        states.putIfAbsent(mediatorName, Readiness.Ready)
    }

    /** First terminal result wins; a later success cannot replace failure. */
    fun markFailed(mediatorName: String) {
        states.putIfAbsent(mediatorName, Readiness.Failed)
    }

    /** Returns true only when initialization reached Ready first. */
    fun isReady(mediatorName: String): Boolean = states[mediatorName] == Readiness.Ready
}
