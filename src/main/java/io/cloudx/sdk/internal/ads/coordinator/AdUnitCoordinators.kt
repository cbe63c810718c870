package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide [AdUnitCoordinator] registry with one coordinator per [adUnitId].
 */
object AdUnitCoordinators {

    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    /**
     * Shared coordinator returned for blank [adUnitId]s. It is not kept in [coordinators], so
     * [flushAll], [flushUncommittedForActivity] and [clearAll] never reach it.
     */
    private val blankIdCoordinator = AdUnitCoordinator(adUnitId = "")

    /** Returns (creating if absent) the coordinator for [adUnitId]. */
    internal fun forAdUnit(adUnitId: String): AdUnitCoordinator {
        if (adUnitId.isBlank()) return blankIdCoordinator
        // Fast path: an existing coordinator is returned without allocating a new one.
        coordinators[adUnitId]?.let { return it }
        val new = AdUnitCoordinator(adUnitId)
        // If another thread registered first, putIfAbsent returns its coordinator and this one is
        // dropped, so every caller shares one instance per id.
        return coordinators.putIfAbsent(adUnitId, new) ?: new
    }

    fun flushAll(reason: String) {
        coordinators.values.forEach { it.flushUncommitted(reason) }
    }

    /**
     * Flushes, in every registered coordinator, only the uncommitted fills whose
     * `originatingActivity` is [activity].
     */
    fun flushUncommittedForActivity(activity: Activity) {
        coordinators.values.forEach { it.flushUncommittedIfOriginatingActivity(activity) }
    }

    /**
     * Flushes any still-held uncommitted fill in each coordinator, then drops all coordinators
     * from the registry.
     */
    fun clearAll() {
        // Fills are flushed before the registry is cleared, so held fills are not discarded
        // without a flush.
        coordinators.values.forEach { it.flushUncommitted("deinitialize") }
        coordinators.clear()
    }
}
