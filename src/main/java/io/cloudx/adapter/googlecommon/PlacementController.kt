package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps one placement's fill for [GooglePrefetchWorker]: starts loads through a loader built by
 * [adLoaderFactory], holds the loaded ad until it expires or is taken, and backs off after a failed
 * or timed-out load. The worker's ticks drive it; see [FillState] for the transitions.
 */
internal class PlacementController<T : Any>(
    val config: PlacementConfig,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    private val adLoaderFactory: (PlacementConfig) -> AdLoaderHandle<T>,
    private val clock: () -> Long,
) {
    var state: FillState<T> = FillState.Idle
        private set

    /** Loader of the load in flight or of the held fill. */
    private var loader: AdLoaderHandle<T>? = null
    private var retryCount = 0

    /** Starts a load when the placement is idle; in any other state it does nothing. */
    fun startLoad() {
        if (state !is FillState.Idle) return
        val newLoader = adLoaderFactory(config)
        loader = newLoader
        state = FillState.Loading(clock())
        val callbacks = object : AdLoadCallbacks<T> {
            override fun onLoaded(loader: WaterfallAdLoader<*>, ad: T, response: LoadedAdResponse) {
                // A loader dropped by a timeout or shutdown may still report; that result is stale.
                if (loader !== this@PlacementController.loader) return
                retryCount = 0
                state = FillState.Cached(ad, clock(), response)
                logger.d("[${config.adUnitId}] filled (${config.format})")
            }

            override fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: LoadedAdResponse) {
                if (loader !== this@PlacementController.loader) return
                dropLoader()
                when (kind) {
                    // The request itself is wrong: retrying can't help.
                    LoadErrorKind.APP_ID_MISSING,
                    LoadErrorKind.INVALID_REQUEST -> {
                        state = FillState.PermanentFail(kind.name)
                        logger.e("[${config.adUnitId}] load failed for good: $kind")
                    }
                    LoadErrorKind.OTHER -> backOff("load failed")
                }
            }
        }
        scope.launch { newLoader.load(callbacks) }
    }

    /** A load that took too long is dropped and retried after a backoff. */
    fun markLoadTimedOut() {
        if (state !is FillState.Loading) return
        dropLoader()
        backOff("load timed out")
    }

    /** Ends a backoff, so the next [startLoad] runs. */
    fun markBackoffElapsed() {
        val s = state as? FillState.Backoff ?: return
        retryCount = s.retryCount
        state = FillState.Idle
    }

    /** Drops a held fill that is older than [FILL_TTL_MS]; true when it did. */
    fun markFillExpired(): Boolean {
        val s = state as? FillState.Cached ?: return false
        if (clock() - s.fillTsMs < FILL_TTL_MS) return false
        logger.d("[${config.adUnitId}] fill expired")
        dropLoader()
        state = FillState.Idle
        return true
    }

    /**
     * Google refreshes a banner itself once it is on screen, so a held fill has nothing to refresh
     * before it expires.
     */
    fun maybeStartRefresh() = Unit

    fun currentFillEntry(): FillEntry? {
        val s = state as? FillState.Cached ?: return null
        return FillEntry(
            adUnitId = config.adUnitId,
            format = config.format,
            type = config.type,
            winnerSourceName = s.extracted.winnerSourceName,
            winnerInstanceName = s.extracted.winnerInstanceName,
            mediationGroupName = s.extracted.mediationGroupName,
            creativeId = s.extracted.creativeId,
            responseId = s.extracted.responseId,
        )
    }

    /**
     * Hands the held ad over when it is an [R]. The ad then belongs to the taker, so its loader is
     * detached, not destroyed, and the placement loads again on the next tick.
     */
    fun <R> acquireIfType(type: Class<R>): R? {
        val s = state as? FillState.Cached ?: return null
        if (!type.isInstance(s.ad)) return null
        loader?.detachForServe()
        loader = null
        state = FillState.Idle
        return type.cast(s.ad)
    }

    fun pauseAdView() {
        loader?.pause()
    }

    fun resumeAdView() {
        loader?.resume()
    }

    /** Destroys the loader and its ad; the placement starts over from Idle. */
    fun shutdown() {
        dropLoader()
        retryCount = 0
        state = FillState.Idle
    }

    private fun dropLoader() {
        val old = loader ?: return
        loader = null
        runCatching { old.destroy() }.onFailure {
            logger.w("[${config.adUnitId}] loader destroy failed: ${it.message}")
        }
    }

    private fun backOff(reason: String) {
        // 5 s, 10 s, 20 s, ... capped at 5 minutes.
        val delay = (BACKOFF_BASE_MS shl retryCount.coerceAtMost(6)).coerceAtMost(BACKOFF_MAX_MS).milliseconds
        state = FillState.Backoff(retryCount + 1, clock() + delay.inWholeMilliseconds, delay)
        logger.w("[${config.adUnitId}] $reason; retry in $delay")
    }

    private companion object {
        /** Google ads are valid for an hour after they load. */
        const val FILL_TTL_MS = 3_600_000L
        const val BACKOFF_BASE_MS = 5_000L
        const val BACKOFF_MAX_MS = 300_000L
    }
}
