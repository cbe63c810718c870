/*
 * Coordinates one ad unit's loading. It caps parallel publisher loads with tokens, keeps at most
 * one uncommitted fill behind a TTL timer, and starts preload fetches after impressions, with
 * exponential backoff and a commit-rate auto-disable. A preload runs loader.load(), and a Loaded
 * outcome passes through depositUncommitted into the single fillEntry slot, where scheduleExpiry
 * arms a timer. The slot is then emptied by adoption, flush, displacement or expiry; every path
 * except adoption ends in destroyFill, which runs at most once per auction id. State lives in
 * atomics, and getAndSet/compareAndSet on fillEntry let exactly one path take a given entry.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-ad-unit coordinator that owns:
 *  - load-token accounting (parallel load cap)
 *  - uncommitted fill custody (single slot)
 *  - TTL tracking for uncommitted fills
 *  - reason-coded destruction and telemetry
 *  - preload policy state and opportunistic prefetch scheduling (preload-enabled adUnits)
 *
 * Thread-safe: mutable state is guarded by [capLock], Atomic* holders or volatile fields.
 */
internal class AdUnitCoordinator {
    /**
     * Evaluated on every deposit. The default returns false, so nothing is stored until
     * setCacheEnabledProvider supplies a provider that returns true.
     */
    private val cacheEnabledProviderHolder: AtomicReference<() -> Boolean>

    private val metricsTelemetryTracker: TelemetryMetricsCollector
    private val timeProvider: TimeProviderService
    private val scope: CoroutineScope
    val adUnitId: String
    private val logger: CloudXLogger
    /**
     * Its size is the number of unfinished publisher loads checked against the cap.
     * beginPublisherLoad adds to it without taking capLock.
     */
    private val activeTokens: MutableSet<LoadToken>
    /**
     * Makes the size check and the add in tryBeginPublisherLoad one step, so two callers cannot
     * both take the last slot.
     */
    private val capLock: Any = Any()

    /**
     * The single custody slot: non-null means an uncommitted fill is held.
     */
    private val fillEntry = AtomicReference<FillEntry?>(null)
    /**
     * Timer for the entry currently in fillEntry; it is taken and cancelled whenever the slot is
     * emptied or replaced.
     */
    private val fillExpiryJob = AtomicReference<Job?>(null)

    /**
     * Auction ids already destroyed, so destroyFill acts once per auction; adoption removes the id
     * again.
     */
    private val destroyedAuctionIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Claimed by compareAndSet in onImpression so at most one preload runs at a time. It is
     * released on active backoff, a missing loader, job completion or cancelPreload.
     */
    private val preloadInFlight = AtomicBoolean(false)
    private val preloadJob = AtomicReference<Job?>(null)
    /**
     * elapsedRealtime deadline before which no preload starts; 0 means no backoff.
     */
    private val backoffUntilMs = AtomicLong(0)
    /**
     * Exponent for the next failure's delay; reset to 0 on any success.
     */
    private val backoffStep = AtomicInteger(0)
    /**
     * preloadsCreated and preloadsCommitted are the two inputs to the commit-rate guardrail.
     */
    private val preloadsCreated = AtomicInteger(0)
    private val preloadsCommitted = AtomicInteger(0)
    private val preloadsExpiredUnused = AtomicInteger(0)
    /**
     * Once set, nothing in this class clears it, so preloading stays off for the life of this
     * coordinator.
     */
    private val autoDisabled = AtomicBoolean(false)
    @Volatile
    private var preloadLoader: PreloadLoader? = null

    constructor(adUnitId: String, metricsTelemetryTracker: TelemetryMetricsCollector = TelemetryMetricsCollector.getInstance(), timeProvider: TimeProviderService = TimeProviderService(),
                scope: CoroutineScope = ThreadUtils.createMainScope("AdUnitCoordinator"), cacheEnabledProvider: () -> Boolean = { false }) {
        this.adUnitId = adUnitId
        this.metricsTelemetryTracker = metricsTelemetryTracker
        this.timeProvider = timeProvider
        this.logger = CXLogger.forAdUnit("AdUnitCoordinator", adUnitId)
        this.scope = scope
        this.cacheEnabledProviderHolder = AtomicReference<() -> Boolean>(cacheEnabledProvider)
        this.activeTokens = Collections.newSetFromMap(ConcurrentHashMap<LoadToken, Boolean>())
    }

    companion object {
        const val REASON_TTL: String = "ttl"
        const val REASON_DISPLACED: String = "displaced"
        const val REASON_MEMORY: String = "memory"
        const val REASON_ACTIVITY: String = "activity_destroyed"
        const val REASON_PRIVACY: String = "privacy_change"
        const val REASON_DEINIT: String = "deinitialize"
        const val REASON_PRELOAD_EXPIRED: String = "preload_expired"
        // Preload is skipped on impressions from [ADAPTER_GOOGLE_WATERFALL].
        const val REASON_ADAPTER_POOL_EXCLUSION: String = "adapter_pool_exclusion"
        const val ADAPTER_GOOGLE_WATERFALL: String = "googleWaterfall"

        const val REASON_PRELOAD_DEPOSIT_FAILED: String = "preload_deposit_failed"

        // Exponential backoff for failed/throwing preload: 5s → 10s → 20s → ... capped at 5min
        const val PRELOAD_BACKOFF_BASE_MS: Long = 5000L
        const val PRELOAD_BACKOFF_CAP_MS: Long = 300000L // 5 min
        const val PRELOAD_BACKOFF_FACTOR: Double = 2.0

        // Auto-disable check: evaluated once this many preloads were created for the adUnit.
        const val GUARDRAIL_CREATED_FLOOR: Int = 5
    }
    /**
     * Attempt to begin a new load. Returns a [LoadToken] if under the parallel-bid cap, null otherwise.
     * Thread-safe.
     */
    fun tryBeginPublisherLoad(maxActive: Int): LoadToken? {
        // A blank ad unit or a cap of zero or less skips the cap, so maxActive = 0 still always
        // yields a token.
        if (adUnitId.isBlank() || maxActive <= 0) {
            // Degenerate: no cap applied, still return a token
            return beginPublisherLoad()
        }
        synchronized(capLock) {
            // With maxActive = 2 and two unfinished tokens, this returns null until one of them
            // calls finish().
            if (activeTokens.size < maxActive) {
                val token = LoadToken(this)
                activeTokens.add(token)
                return token
            }
        }
        return null
    }

    /** Unconditional begin (no cap check). */
    fun beginPublisherLoad(): LoadToken {
        val token = LoadToken(this)
        activeTokens.add(token)
        return token
    }

    fun onImpression(networkName: String, config: PreloadConfig) {
        // All eligibility checks run before any state changes, so a rejected impression leaves no
        // trace.
        if (!(config.globalEnabled && config.adUnitEnabled)) return
        if (!config.cacheEnabled) return
        if (config.hasPublisherTargeting()) return
        if (autoDisabled.get()) return

        // Impressions from this adapter never trigger a preload; the skip is recorded in
        // telemetry.
        if (ADAPTER_GOOGLE_WATERFALL == networkName) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadSkipped(REASON_ADAPTER_POOL_EXCLUSION))
            return
        }
        // A fill is already held, so another preload would only displace it.
        if (hasUncommittedFill) return

        if (preloadInFlight.compareAndSet(false, true)) {
            // Example: a failure at 100000 ms with step 0 sets the deadline to 105000. An
            // impression at 103000 releases the claimed flag and returns, so a later impression
            // can retry.
            if (timeProvider.elapsedRealtime() < backoffUntilMs.get()) {
                preloadInFlight.set(false)
                return
            }
            startPreload(config)
        }
    }

    /** Called internally when a token finishes. */
    internal fun remove(token: LoadToken) {
        synchronized(capLock) {
            activeTokens.remove(token)
        }
    }

    /**
     * Read without capLock, so this is only a snapshot.
     */
    val activeLoadCount: Int
        get() = activeTokens.size

    val isPreloadInFlight: Boolean
        get() = preloadInFlight.get()

    /** Snapshot of [preloadsCreated]. */
    val preloadCreatedCount: Int
        get() = preloadsCreated.get()

    /** Snapshot of [preloadsCommitted]. */
    val preloadCommittedCount: Int
        get() = preloadsCommitted.get()

    /** Snapshot of [preloadsExpiredUnused]. */
    val preloadExpiredUnusedCount: Int
        get() = preloadsExpiredUnused.get()

    /** Snapshot of [autoDisabled]. */
    val isPreloadAutoDisabled: Boolean
        get() = autoDisabled.get()

    fun setPreloadLoader(loader: PreloadLoader): Unit {
        preloadLoader = loader
    }

    fun setCacheEnabledProvider(provider: () -> Boolean): Unit {
        cacheEnabledProviderHolder.set(provider)
    }

    val hasUncommittedFill: Boolean
        get() = fillEntry.get() != null

    /**
     * The same scope runs the expiry timers and preload jobs, so cancelling it stops those as
     * well.
     */
    val detachedLoadScope: CoroutineScope get() = scope

    /**
     * Deposit a fill entry as uncommitted. The wrapper's rendering is suspended.
     * If there is an existing uncommitted fill for this adUnit, it is destroyed with
     * reason=[REASON_DISPLACED] before the new entry is deposited (single-slot policy).
     *
     * @return true if the entry was stored; false if caching is disabled for this adUnit, the wrapper
     * is already destroyed, or a preserved wrapper is not transferable
     * (entry is NOT stored and the caller remains responsible for its wrapper).
     */
    fun depositUncommitted(entry: FillEntry): Boolean {
        // Returning false leaves ownership of the wrapper with the caller, as the KDoc states.
        if (!cacheEnabledProviderHolder.get()()) {
            return false
        }
        val wrapper = entry.wrapper
        if (wrapper.isDestroyed) return false
        // An entry sourced as "preserved" is accepted only if its wrapper can be transferred.
        if ("preserved" == entry.source && !wrapper.isTransferable) {
            return false
        }

        // The new entry is swapped in first. The old timer would then fail its compareAndSet and
        // do nothing; it is cancelled here only to stop it.
        val old = fillEntry.getAndSet(entry)
        val oldExpiry = fillExpiryJob.getAndSet(null)
        if (oldExpiry != null) oldExpiry.cancel()
        if (old != null) {
            logger.i("Displacing uncommitted fill (auction=" + old.auctionId + ") for new (auction=" + entry.auctionId + ")")
            destroyFill(old, REASON_DISPLACED)
        }
        // Suspend rendering until adopt().
        runCatching { entry.wrapper.suspendRendering() }
        // Armed after the swap, so fillExpiryJob refers to the timer of the entry now in the slot.
        scheduleExpiry(entry)
        metricsTelemetryTracker.track(
            TelemetryMetric.FillDeposited(
                entry.auctionContext,
                entry.auctionPayload,
                entry.bidPayload,
                entry is FillEntry.InFlight
            )
        )
        logger.i("Deposited uncommitted fill (auction=" + entry.auctionId + ", inFlight=" + (entry is FillEntry.InFlight) + ")")
        return true
    }

    /**
     * Adopt the uncommitted fill entry for this adUnit.
     * Emits FillAdopted telemetry.
     */
    fun adoptUncommitted(): FillEntry? {
        // getAndSet claims the entry, so a concurrent flush or expiry sees null and does nothing.
        val entry = fillEntry.getAndSet(null) ?: return null
        val old = fillExpiryJob.getAndSet(null)
        if (old != null) old.cancel()
        // Unregister the auction so it can be re-used in future flushes.
        destroyedAuctionIds.remove(entry.auctionId)
        // Resume the wrapper's rendering.
        runCatching { entry.wrapper.resumeRendering() }
        // Any adopted fill clears backoff, whether or not it came from a preload.
        resetPreloadBackoff()
        // Only preload-sourced fills count as committed; this raises the commit rate the guardrail
        // checks.
        if ("preload" == entry.source) {
            preloadsCommitted.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadCommitted)
        }
        metricsTelemetryTracker.track(TelemetryMetric.FillAdopted(entry.auctionContext, entry.auctionPayload, entry.bidPayload))
        logger.i("Adopted uncommitted fill (auction=" + entry.auctionId + ", source=" + entry.source + ")")
        return entry
    }

    /**
     * Cancel any running preload and flush (destroy) the uncommitted fill with the given [reason].
     * No-op if there is none or it was already destroyed.
     */

    fun flushUncommitted(reason: String) {
        // Runs even when the slot is empty, so a flush always stops a running preload.
        cancelPreload()
        val entry = fillEntry.getAndSet(null) ?: return
        val old = fillExpiryJob.getAndSet(null)
        if (old != null) old.cancel()
        destroyFill(entry, reason)
    }

    fun flushUncommittedIfOriginatingActivity(activity: Activity) {
        val entry = fillEntry.get() ?: return
        // Matches by identity against both the stored originating activity and the Activity
        // unwrapped from the wrapper's view context.
        val entryActivity = resolveActivity(entry.wrapper.viewContext)
        if (entry.originatingActivity === activity || entryActivity === activity) {
            flushUncommitted(REASON_ACTIVITY)
        }
    }

    /**
     * Walks the ContextWrapper base-context chain until it finds an Activity. A context that is
     * neither ends the walk with null.
     */
    private fun resolveActivity(context: Context?): Activity? {
        var context: Context? = context
        while (context != null) {
            if (context is Activity) {
                return context
            }
            context = if (context is ContextWrapper) (context as ContextWrapper).getBaseContext() else null
        }
        return null
    }

    private fun destroyFill(entry: FillEntry, reason: String) {
        // Set.add returns false for a known id, which makes destruction idempotent per auction.
        if (!destroyedAuctionIds.add(entry.auctionId)) {
            logger.d("Skipping already-destroyed fill (auction=" + entry.auctionId + ")")
            return
        }
        // For an InFlight entry, its pending load is cancelled so it does not finish into a
        // destroyed wrapper.
        cancelPendingLoad(entry)
        // Any preload fill destroyed here counts as expired unused, whatever the reason
        // (displaced, activity, TTL, and so on).
        if ("preload" == entry.source) {
            preloadsExpiredUnused.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadExpiredUnused)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillExpiredUncommitted(
                entry.auctionContext,
                entry.auctionPayload,
                entry.bidPayload,
                reason
            )
        )
        // trackDestroyed is reported before destroy.
        runCatching { entry.wrapper.trackDestroyed(reason) }
        // Each wrapper call is wrapped in runCatching, so a throwing wrapper cannot stop the
        // logging or leave the id half-recorded.
        runCatching { entry.wrapper.destroy() }
        logger.i("Destroyed uncommitted fill (auction=" + entry.auctionId + ", source=" + entry.source + ", reason=" + reason + ")")
    }

    private fun scheduleExpiry(entry: FillEntry) {
        val job = scope.launch {
            // The wait is measured from createdAt, not from deposit time. With ttlMs = 30000 and
            // an entry 10000 ms old, the delay is 20000; at 40000 ms old it is 0, so expiry
            // happens at once.
            val elapsed = timeProvider.elapsedRealtime() - entry.createdAt
            val remaining = (entry.ttlMs - elapsed).coerceAtLeast(0L)
            delay(remaining)
            // Succeeds only if this exact entry is still held; if it was adopted, flushed or
            // displaced, the timer does nothing.
            if (fillEntry.compareAndSet(entry, null)) {
                val e = fillExpiryJob.getAndSet(null)
                if (e != null) e.cancel()
                val reason = if ("preload" == entry.source) REASON_PRELOAD_EXPIRED else REASON_TTL
                destroyFill(entry, reason)
            }
        }
        fillExpiryJob.set(job)
    }

    private fun cancelPendingLoad(entry: FillEntry) {
        if (entry is FillEntry.InFlight) {
            runCatching { entry.pendingLoad.cancel() }
        }
    }

    private fun startPreload(config: PreloadConfig) {
        val loader = preloadLoader
        // With no loader set, the claimed flag is released and nothing is counted.
        if (loader == null) {
            preloadInFlight.set(false)
            return
        }
        preloadsCreated.incrementAndGet()
        metricsTelemetryTracker.track(TelemetryMetric.PreloadStarted)
        // Started lazily so preloadJob is set before the body runs. Otherwise a fast job could
        // reach finally before registration and leave preloadInFlight stuck true.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var cancelled = false
            try {
                when (val outcome = loader.load()) {
                    is PreloadOutcome.Loaded -> {
                        // If the deposit is refused, the coordinator never took ownership. The
                        // wrapper is destroyed here, and the refusal counts as a failure for
                        // backoff.
                        if (coordinatorDepositPreload(outcome.entry, config)) {
                            resetPreloadBackoff()
                        } else {
                            destroyOrphanPreloadWrapper(outcome.entry)
                            recordPreloadFailure()
                        }
                    }
                    is PreloadOutcome.Failed -> recordPreloadFailure()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown and is not counted as a failure, so it adds no backoff
                // step.
                cancelled = true
                throw e
            } catch (e: Exception) {
                logger.e("Preload load threw", e)
                recordPreloadFailure()
            } finally {
                // Clears the flag only if this job is still the registered preload. After
                // cancelPreload, the slot is already null and the flag already cleared.
                if (preloadJob.compareAndSet(coroutineContext.get(Job.Key), null)) {
                    preloadInFlight.set(false)
                }
                // The guardrail is not evaluated for cancelled preloads.
                if (!cancelled) {
                    evaluateGuardrail(config)
                }
            }
        }
        preloadJob.set(job)
        job.start()
    }
    /**
     * Deposits a preloaded fill as uncommitted; returns false if it was not stored.
     */

    private fun coordinatorDepositPreload(loaded: FillEntry.Loaded, config: PreloadConfig): Boolean {
        // Delegates to depositUncommitted, so the same cache, destroyed and transferable checks
        // apply, and any held fill is displaced.
        if (!depositUncommitted(loaded)) {
            return false
        }
        logger.i("Preloaded fill deposited (auction=" + loaded.auctionId + ")")
        return true
    }

    private fun destroyOrphanPreloadWrapper(loaded: FillEntry.Loaded) {
        // Bypasses destroyFill, so there is no auction-id dedupe, no expired-unused count and no
        // FillExpiredUncommitted telemetry.
        runCatching { loaded.wrapper.trackDestroyed(REASON_PRELOAD_DEPOSIT_FAILED) }
        runCatching { loaded.wrapper.destroy() }
        logger.w("Preload fill rejected by inventory; destroyed orphan (auction=" + loaded.auctionId + ")")
    }

    private fun recordPreloadFailure() {
        // The current step is used and then advanced. Steps 0, 1 and 2 give 5000, 10000 and 20000
        // ms; step 6 gives 320000, which is capped to 300000.
        val step = backoffStep.getAndIncrement()
        val backoffMs = (PRELOAD_BACKOFF_BASE_MS * PRELOAD_BACKOFF_FACTOR.pow(step.toDouble())).toLong()
            .coerceAtMost(PRELOAD_BACKOFF_CAP_MS)
        backoffUntilMs.set(timeProvider.elapsedRealtime() + backoffMs)
        logger.i("Preload failed; backing off for " + backoffMs + "ms (step=" + step + ")")
    }

    private fun resetPreloadBackoff() {
        backoffStep.set(0)
        backoffUntilMs.set(0)
    }

    /**
     * A successful publisher load also clears preload backoff.
     */
    fun onPublisherLoadSuccess() {
        resetPreloadBackoff()
    }

    private fun evaluateGuardrail(config: PreloadConfig) {
        val floor = config.commitRateFloorPct
        // A floor of zero or less disables the guardrail.
        if (floor <= 0) return
        val created = preloadsCreated.get()
        if (created < GUARDRAIL_CREATED_FLOOR) return
        if (autoDisabled.get()) return
        val committed = preloadsCommitted.get()
        val commitRate = if (created > 0) committed.toDouble() / created else 0.0
        // Example: with floor 20, created 5 and committed 0, the rate is 0.0 < 0.2, so preloading
        // is disabled. With committed 1, the rate is 0.2, which is not below the floor, so it
        // stays enabled.
        if (commitRate < floor / 100.0) {
            if (autoDisabled.compareAndSet(false, true)) {
                metricsTelemetryTracker.track(TelemetryMetric.PreloadDisabled(commitRate))
                logger.w(
                    "Preload auto-disabled for " + adUnitId + " (commitRate=" + commitRate + ", floor=" + floor + "%)"
                )
            }
        }
    }

    private fun cancelPreload() {
        // Clearing preloadJob first makes the cancelled job's finally skip its own flag reset, so
        // this method clears the flag itself.
        val prev = preloadJob.getAndSet(null)
        if (prev != null) prev.cancel()
        preloadInFlight.set(false)
    }

    /**
     * Each token removes itself from its owner's activeTokens at most once, which frees one cap
     * slot.
     */
    class LoadToken(private val owner: AdUnitCoordinator) {
        private val finished = AtomicBoolean(false)

        /**
         * Finish this load token. Thread-safe; only the first call has an effect.
         */
        fun finish() {
            if (finished.compareAndSet(false, true)) {
                owner.remove(this)
            }
        }
    }
}
