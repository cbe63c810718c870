package io.cloudx.adapter.googlecommon

import android.os.SystemClock
import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background fill loop that keeps a cached Google ad ready for each placement,
 * so a load can take the prefetched ad instead of waiting for a live fill.
 *
 * One [PlacementController] is built per [PlacementConfig], keyed by ad unit id.
 *
 * Lifecycle:
 * ```
 *   construct → start() → [ticker + per-controller load]
 *                              ↓
 *                          pauseAll() / resumeAll()
 *                          shutdown()
 * ```
 */
internal class GooglePrefetchWorker(
    placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    adLoaderFactory: (PlacementConfig) -> AdLoaderHandle<*>,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {

    // Built once at construction and keyed by ad unit id; with duplicate ids, associate keeps the
    // last config. Ids not listed here are never managed.
    private val controllers: Map<String, PlacementController<*>> =
        placements.associate { p ->
            p.adUnitId to newController<Any>(p, logger, scope, adLoaderFactory, clock)
        }

    private var loopJob: Job? = null

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    /** Start the fill loop. Does nothing if it is already running. */
    fun start() {
        // A finished or cancelled job counts as not running, so start() can launch a new loop.
        if (loopJob?.isActive == true) {
            logger.w("GooglePrefetchWorker.start() called while already running")
            return
        }
        // Loads are kicked off at launch so the first fill does not wait for the first one-second
        // tick.
        loopJob = scope.launch {
            // Simple polling loop: every 1s check each controller for
            // timeout / backoff-elapsed / freshness-expiry and kick off loads
            // when things are ready.
            controllers.values.forEach { it.startLoad() }
            while (isActive) {
                // Every check below runs at most once per second, so timeouts and retries can fire
                // up to about a second late.
                delay(1_000L)
                val now = clock()
                for (controller in controllers.values) {
                    when (val s = controller.state) {
                        is FillState.Loading -> {
                            // Strictly greater: a load started at 0 times out on the first tick
                            // after 61_000, not at 61_000 itself.
                            if (now - s.startedAtMs > LOAD_TIMEOUT_MS) {
                                controller.markLoadTimedOut()
                            }
                        }
                        is FillState.Backoff -> {
                            // Inclusive, so a retry due exactly at now fires on this tick.
                            if (now >= s.nextAttemptAtMs) {
                                controller.markBackoffElapsed()
                                controller.startLoad()
                            }
                        }
                        is FillState.Cached -> {
                            // Only an expired fill triggers a new load; a fill that has not
                            // expired is kept and at most refreshed.
                            if (controller.markFillExpired()) {
                                controller.startLoad()
                            } else {
                                controller.maybeStartRefresh()
                            }
                        }
                        is FillState.Idle -> controller.startLoad()
                        is FillState.PermanentFail -> Unit
                    }
                }
            }
        }
        logger.d("GooglePrefetchWorker started with ${controllers.size} placements")
    }

    // ─── Read API ─────────────────────────────────────────────────────────────

    /**
     * Build the [FillEntry] list for placements of a given [PlacementFormat].
     * Placements without a current fill entry are left out.
     */
    fun snapshotFills(format: PlacementFormat): List<FillEntry> =
        controllers.values
            .filter { it.config.format == format }
            .mapNotNull { it.currentFillEntry() }

    /**
     * Takes the prefetched ad for [adUnitId] if it is of [type];
     * returns null if the ad unit isn't managed or no matching ad is held.
     */
    fun <T : Any> acquireForLoad(adUnitId: String, type: Class<T>): T? =
        controllers[adUnitId]?.acquireIfType(type)

    /** Does this worker own [adUnitId]? */
    fun hasAdUnit(adUnitId: String): Boolean = controllers.containsKey(adUnitId)

    // ─── Lifecycle hooks ──────────────────────────────────────────────────────

    /** Pauses every controller's ad view. */
    fun pauseAll() {
        controllers.values.forEach { it.pauseAdView() }
        logger.d("GooglePrefetchWorker pauseAll (${controllers.size})")
    }

    /** Resumes every controller's ad view. */
    fun resumeAll() {
        controllers.values.forEach { it.resumeAdView() }
        logger.d("GooglePrefetchWorker resumeAll (${controllers.size})")
    }

    /** Cancels the fill loop and shuts down every controller. */
    fun shutdown() {
        // Cancel the loop before shutting controllers down so a tick does not start new loads on
        // them.
        loopJob?.cancel()
        loopJob = null
        controllers.values.forEach { it.shutdown() }
        logger.d("GooglePrefetchWorker shutdown (${controllers.size} controllers)")
    }

    private companion object {
        /**
         * 61 seconds, measured on the injected clock, which is elapsed realtime by default.
         */
        private const val LOAD_TIMEOUT_MS = 61_000L
    }
}

/**
 * Unchecked cast — the caller built the factory and config for the same T;
 * the type system can't prove that across the map boundary.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Any> newController(
    config: PlacementConfig,
    logger: CloudXLogger,
    scope: CoroutineScope,
    factory: (PlacementConfig) -> AdLoaderHandle<*>,
    clock: () -> Long,
): PlacementController<T> = PlacementController(
    config = config,
    logger = logger,
    scope = scope,
    adLoaderFactory = factory as (PlacementConfig) -> AdLoaderHandle<T>,
    clock = clock,
)
