package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Internal class that manages banner ad loading, refresh cycles, and visibility state.
 *
 * This manager handles:
 * - Banner ad loading with auto-refresh
 * - Refresh cycle management with suspendable timers
 * - Inline video state management.
 * - Banner lifecycle and cleanup
 */
internal class AdViewManager(
    private val adUnitId: String,
    internal val adLoader: CXAdLoader<AdViewWrapper>,
    internal val bannerVisibility: StateFlow<*>,
    private val refreshSeconds: Int,
    private val autoRefreshDisabled: Boolean,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val optimisticLoadingEnabled: Boolean = false,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val cacheEnabledProvider: () -> Boolean = { false },
    /** Fill TTL for short-lived reuse (cache-to-adopt eligibility). */
    private val fillTtlMs: Long = DEFAULT_FILL_TTL_MS,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    /** Per-ad-unit concurrent publisher load cap. */
    private val maxConcurrentLoads: Int = 0,
    /** Banner preload / pre-render config. */
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
    /** Container an adopted fill is rebound to. */
    private val adViewContainer: CXAdViewContainer? = null,
) : CloudXDestroyable {

    internal val logger = CXLogger.forAdUnit("AdViewManager", adUnitId)

    private val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    private val scope = ThreadUtils.createMainScope("AdViewManager")

    // For example, refreshSeconds = 30 gives 30_000 ms.
    private val refreshDelayMillis: Long = TimeUnit.SECONDS.toMillis(refreshSeconds.toLong())
    // The timer's auto-refresh starts enabled only when the server has not disabled it.
    private val bannerRefreshTimer = AdViewSuspendableTimer(bannerVisibility, !autoRefreshDisabled)

    // Zero means no method-load is pending. compareAndSet(0, now) keeps the earliest start, and
    // recordMethodLoad resets it to 0, so each load is recorded once.
    private val loadStartTimeMs = AtomicLong(0)

    private var currentBanner: LoadedAd<out AdViewWrapper>? = null
    internal var currentBannerShown: Boolean = false

    // Observes the current banner's events.
    private var eventObserverJob: Job? = null

    private var refreshJob: Job? = null

    private var loadInFlight = false
    private var optimisticJob: Job? = null

    // Optimistic in-flight fill, deposited with the coordinator on destroy.
    @Volatile private var inFlightWrapper: AdViewWrapper? = null
    @Volatile private var inFlightPendingLoad: Deferred<*>? = null
    @Volatile private var inFlightAuctionContext: TelemetryAuctionContext? = null
    // This is empty when the fill carries no telemetry.
    @Volatile private var inFlightAuctionPayload: String = ""
    @Volatile private var inFlightDeposited: Boolean = false

    // Per-ad-unit concurrent load slot held by the current load.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    // Inline video pause state.
    internal var inlineVideoActive = false

    private var isDestroyed = false

    /** Listener for ad events from this manager. */
    var listener: CloudXAdViewListener? = null

    /** Revenue listener for ad revenue events from this manager. */
    var revenueListener: CloudXAdRevenueListener? = null

    companion object {
        /** Default fill TTL (4 minutes). */
        const val DEFAULT_FILL_TTL_MS = 240_000L
    }

    init {
        // Propagate the cache eligibility provider to the coordinator.
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
        // Auto-refresh starts loading as soon as the manager is constructed.
        if (!autoRefreshDisabled) {
            startRefreshLoop()
        }
    }

    // ============================================================================================
    // DOMAIN FUNCTIONS
    // ============================================================================================

    /**
     * Loads a single banner ad for this manager.
     * On success, notifies the listener; on failure, propagates the error.
     */
    private suspend fun doLoadBanner() {
        logger.d("Loading banner")

        val auctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // The optimistic path is used only when auto-refresh is off. Refresh-driven loads always
        // block.
        if (optimisticLoadingEnabled && !bannerRefreshTimer.isAutoRefreshEnabled()) {
            loadBannerOptimistic(auctionId)
            return
        }

        try {
            when (val result = adLoader.load(loadStartTimeMs.get())) {
                is CXResult.Success -> onBannerLoaded(result.value, auctionId)
                is CXResult.Failure -> onBannerLoadFailed(result.error)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates. The generic catch
            // below would otherwise report it as a load failure.
            throw e
        } catch (e: Exception) {
            logger.e("Unexpected error during banner load", e)
            onBannerLoadFailed(e.toCloudXError())
        }
    }

    /**
     * Optimistic load for a banner without auto-refresh.
     * Uses loadOrOptimistic (on the coordinator's detached scope when caching is enabled) to fire onAdLoaded at fill.
     */
    private suspend fun loadBannerOptimistic(auctionId: String?) {
        // With caching on, the load runs on the coordinator's detached scope, so it outlives this
        // manager's scope.cancel() in destroy() and can still be deposited. Otherwise it dies with
        // this manager.
        val loadScope = if (cacheEnabledProvider()) coordinator.detachedLoadScope else scope
        val outcome = try {
            adLoader.loadOrOptimistic(loadScope, loadStartTimeMs.get())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Unexpected error during optimistic banner load", e)
            onBannerLoadFailed(e.toCloudXError())
            return
        }

        when (outcome) {
            // Resolved like a normal blocking load.
            is CXAdLoader.OptimisticOutcome.Blocking -> {
                when (val result = outcome.result) {
                    is CXResult.Success -> onBannerLoaded(result.value, auctionId)
                    is CXResult.Failure -> onBannerLoadFailed(result.error)
                }
            }

            is CXAdLoader.OptimisticOutcome.Optimistic -> {
                val loadedAd = outcome.loadedAd
                // Reject this optimistic load while inline video is active.
                if (inlineVideoActive) {
                    // The pending load is cancelled and its wrapper destroyed before the failure
                    // is reported, so nothing from this fill reaches the container.
                    outcome.pendingLoad.cancel()
                    loadedAd.wrapper.destroy()
                    onBannerLoadFailed(
                        CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                            "Unable to load a new ad while inline video is active.",
                        ),
                    )
                    return
                }
                // onAdLoaded fires at fill, before the creative has finished loading.
                logger.i(
                    "Optimistic: onAdLoaded fired at fill (${loadedAd.ad.networkName}); " +
                        "creative load continues in background",
                )
                // Listeners hear onAdLoaded here, but the fill becomes current only after the
                // pending load completes.
                notifyLoaded(loadedAd, auctionId)
                // Track the still-loading fill so destroy() can deposit it with the coordinator.
                inFlightWrapper = loadedAd.wrapper
                inFlightPendingLoad = outcome.pendingLoad
                inFlightAuctionContext = loadedAd.telemetry?.auction
                inFlightAuctionPayload = loadedAd.telemetry?.auctionPayload.orEmpty()
                // The flag is reset for this new fill. destroy() sets it when it hands the fill to
                // the coordinator.
                inFlightDeposited = false
                // Finish the background load, then make the fill current.
                optimisticJob = scope.launch {
                    outcome.pendingLoad.await()
                    // When destroy() has already deposited this fill, the coordinator owns the
                    // wrapper, so it must not also become the current banner here.
                    if (inFlightDeposited) return@launch
                    inFlightWrapper = null
                    inFlightPendingLoad = null
                    inFlightAuctionContext = null
                    activateBanner(loadedAd)
                    loadToken?.finish()
                }
            }
        }
    }

    fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        if (bannerRefreshTimer.isAutoRefreshEnabled()) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedAutoRefresh)
            return
        }
        if (loadInFlight) {
            logger.w("Ad already loading")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // Serve an already-loaded banner that has not been shown yet.
        currentBanner?.let { currentBanner ->
            if (!currentBannerShown) {
                logger.w("Ad already loaded")
                metricsTelemetryTracker.track(TelemetryMetric.LoadServedCached)
                // Cache-hit is also a method-load.
                loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())
                recordMethodLoad(currentBanner.telemetry)
                listener?.onAdLoaded(currentBanner.ad)
                return
            }
        }
        // If the start was already set, the original start time is kept.
        loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())

        // A prior load's token may still be held.
        // Release it now so the fresh load can acquire a slot.
        loadToken?.finish()
        loadToken = null

        // Adopt a preserved fill deposited for this ad unit, if any.
        val uncommitted = coordinator.adoptUncommitted()
        if (uncommitted != null) {
            val adopted = uncommitted.wrapper as? AdViewWrapper
            if (adopted != null) {
                // Clear the per-auction dedup so this auction_id can dispatch again.
                adLoader.clearAuctionDedup(uncommitted.auctionId)
                // Bind the adopted wrapper to this instance's container.
                adViewContainer?.let { adopted.rebindAdViewContainer(it) }
                adopted.attachToAdViewContainer()
                // This clears the old observer and inline-video state. A prior unshown,
                // transferable fill may be deposited rather than destroyed.
                destroyCurrentBanner() // release any prior current, clear its listener
                val loadedAd = LoadedAd<AdViewWrapper>(
                    adopted, adopted.currentAdSnapshot,
                    AdLoadTelemetry(uncommitted.auctionContext, uncommitted.auctionPayload),
                    AdOrigin.CLOUDX_AUCTION,
                )
                // Dedup was cleared above, so auctionId is null. The deposit's own source decides
                // whether this counts as a publisher load success.
                notifyLoaded(loadedAd, auctionId = null, source = uncommitted.source)
                // An adopted fill bypasses activateBanner, so no inline-video check applies and no
                // load slot is taken.
                observeBannerEvents(loadedAd)
                logger.i("Adopted preserved fill (auction=${uncommitted.auctionId})")
                return
            } else {
                // A fill of another ad type was deposited under this unit; destroy it and fall through to a fresh load.
                logger.e("Adopted fill wrapper type mismatch for $adUnitId \u2014 destroying orphan")
                // The destruction is tracked before the wrapper is destroyed.
                uncommitted.wrapper.trackDestroyed(reason = "adopt_type_mismatch")
                uncommitted.wrapper.destroy()
            }
        }

        // FRESH LOAD: acquire the per-ad-unit concurrent load slot.
        loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())
        // A null token means the per-ad-unit cap is reached, and no load starts.
        val token = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (token == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = token
        // This is set before the loop starts, so repeated load() calls are rejected until the load
        // finishes.
        loadInFlight = true
        // The loop loads immediately. It also cancels any earlier loop and optimistic job.
        startRefreshLoop()
    }

    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($maxConcurrentLoads)")
        metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId.",
        )
        // The rejection is recorded as a failed method-load, using the start stamped above.
        recordMethodLoad(e = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    fun startAutoRefresh() {
        if (autoRefreshDisabled) {
            logger.w("Ignoring startAutoRefresh(): auto-refresh is disabled for this ad unit by server configuration. Call load() to request an ad instead.")
            return
        }
        logger.i("Starting auto-refresh")
        // The refresh loop governs cadence now; drop any optimistic load job.
        optimisticJob?.cancel()
        optimisticJob = null
        bannerRefreshTimer.resume()
        // While inline video is active, the refresh loop restarts when it ends.
        if (inlineVideoActive) {
            return
        }
        // Restarting an active loop would trigger an immediate extra load.
        if (refreshJob?.isActive == true) {
            return
        }
        startRefreshLoop()
    }

    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }

    /**
     * (Re)arms the timer-driven refresh loop. Cancels the prior loop and any optimistic load job so
     * only one loop runs.
     *
     * [loadImmediately] (default true): load right away; `false` waits for the refresh timer first.
     */
    internal fun startRefreshLoop(loadImmediately: Boolean = true) {
        // Only one loop may run, so the prior loop and optimistic job are cancelled before
        // launching.
        refreshJob?.cancel()
        optimisticJob?.cancel()
        optimisticJob = null
        refreshJob = scope.launch {
            // With false, the first load waits one full interval, for example 30_000 ms for
            // refreshSeconds = 30.
            if (!loadImmediately) bannerRefreshTimer.awaitTimeout(refreshDelayMillis)
            while (true) {
                loadBanner()
                bannerRefreshTimer.awaitTimeout(refreshDelayMillis)
            }
        }
    }

    /**
     * Runs one banner load while tracking [loadInFlight].
     */
    private suspend fun loadBanner() {
        loadInFlight = true
        try {
            // On cancellation the slot is not released here. It stays held until load(), a later
            // finish or destroy() releases it.
            doLoadBanner()
        } catch (e: CancellationException) {
            // Cancelled: the per-ad-unit slot is not released here.
            loadInFlight = false
            throw e
        } catch (e: Throwable) {
            // Any other failure releases the per-ad-unit slot.
            loadInFlight = false
            loadToken?.finish()
            throw e
        }
        loadInFlight = false
        loadToken?.finish()
    }

    private fun notifyLoaded(
        loadedAd: LoadedAd<out AdViewWrapper>,
        auctionId: String?,
        source: String = "auction",
    ) {
        // Release the per-ad-unit load slot.
        loadToken?.finish()
        // Success clears the visibility bypass, and failure sets it to true.
        bannerRefreshTimer.setBypassVisibilityCheck(false)

        if (auctionId != null) {
            adLoader.clearAuctionDedup(auctionId)
        }
        // Only fresh auctions count as publisher load successes.
        if (source == "auction") {
            // Adopted or other non-auction fills are not counted.
            coordinator.onPublisherLoadSuccess()
        }

        recordMethodLoad(loadedAd.telemetry)
        // Without telemetry an empty auction id is passed.
        val fillAuctionId = loadedAd.telemetry?.auction?.auctionId ?: ""
        fillSourceNotifier.notifyLoadSuccess(adUnitId, fillAuctionId, source)

        listener?.onAdLoaded(loadedAd.ad)
    }

    private fun onBannerLoaded(loadedAd: LoadedAd<out AdViewWrapper>, auctionId: String?) {
        // A false result means the wrapper was already destroyed because inline video is active.
        if (!activateBanner(loadedAd)) {
            // Without auto-refresh, the rejected load is reported to the listener.
            if (!bannerRefreshTimer.isAutoRefreshEnabled()) {
                onBannerLoadFailed(
                    CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                        "Unable to load a new ad while inline video is active.",
                    ),
                )
            }
            return
        }
        notifyLoaded(loadedAd, auctionId)
    }

    private fun onBannerLoadFailed(error: CloudXError) {
        // The per-ad-unit slot never survives a failed load.
        loadToken?.finish()
        bannerRefreshTimer.setBypassVisibilityCheck(true)
        recordMethodLoad(e = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /**
     * Latency accounting for a completed method-level load (loadStart -> fill/fail).
     * Resets the pending start time, so each load is recorded once.
     */
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, e: CloudXError? = null) {
        val start = loadStartTimeMs.getAndSet(0)
        // A zero start means nothing is pending, so a second report for the same load is dropped.
        // For example, start 1_000 and now 1_750 records 750 ms.
        if (start <= 0) return
        metricsTelemetryTracker.track(
            TelemetryMetric.MethodLoad(
                durationMs = timeProvider.uptimeMillis() - start,
                auction = telemetry?.auction,
                auctionPayload = telemetry?.auctionPayload.orEmpty(),
                error = e?.toTelemetryError(),
            ),
        )
    }

    /**
     * @return `true` if [loadedAd] was accepted as current; `false` if it arrived while inline video is active and was destroyed
     */
    internal fun activateBanner(loadedAd: LoadedAd<out AdViewWrapper>): Boolean {
        if (inlineVideoActive) {
            val currentWrapper = currentBanner?.wrapper
            val incomingWrapper = loadedAd.wrapper
            // Only a different wrapper is discarded. Re-activating the current one is allowed
            // during inline video.
            if (currentWrapper !== incomingWrapper) {
                logger.d("Discarding refresh result while inline video is active")
                loadedAd.wrapper.destroy()
                return false
            }
        }

        val previousBanner = currentBanner
        // Deposit the previous fill for reuse if eligible; otherwise it is destroyed below.
        val restoreDisplay = depositLoadedFillIfEligible()

        observeBannerEvents(loadedAd)
        loadedAd.wrapper.attachToAdViewContainer()

        // This is an identity check: re-activating the same wrapper must not destroy the banner
        // being shown.
        if (previousBanner?.wrapper !== loadedAd.wrapper) {
            // Detach the replaced banner from refresh suspension.
            previousBanner?.wrapper?.apply {
                // The replaced wrapper's suspension signal is detached so it cannot affect
                // inline-video state.
                setRefreshSuspensionListener(null)
            }
            if (!restoreDisplay) {
                previousBanner?.wrapper?.destroy()
            }
        }
        return true
    }

    private fun observeBannerEvents(currentBanner: LoadedAd<out AdViewWrapper>) {
        logger.d("Observing new banner")

        this.currentBanner = currentBanner
        // A wrapper that already fired an impression, such as an adopted one, is marked shown, so
        // onAdShown is not sent again.
        val alreadyShown = currentBanner.wrapper.didFireImpression
        currentBannerShown = alreadyShown

        eventObserverJob?.cancel()
        // Forward the wrapper's refresh-suspension signal while it is the current banner.
        if (currentBanner.wrapper.suspendsRefreshWhileDisplayed) {
            currentBanner.wrapper.setRefreshSuspensionListener { isSuspended ->
                if (this.currentBanner?.wrapper === currentBanner.wrapper) {
                    if (isSuspended) {
                        onInlineVideoStarted()
                    } else {
                        onInlineVideoTerminal()
                    }
                }
            }
        } else {
            currentBanner.wrapper.setRefreshSuspensionListener(null)
        }

        @Suppress("UNCHECKED_CAST")
        eventObserverJob = scope.launch(
            block = observeBannerEventsBlock(currentBanner as LoadedAd<AdViewWrapper>, this, alreadyShown),
        )
    }

    private fun onInlineVideoStarted() {
        // Repeated start signals are ignored.
        if (inlineVideoActive) return
        inlineVideoActive = true
        bannerRefreshTimer.setInlineVideoActive(true)
    }

    /** Called when the current wrapper stops suspending refresh. */
    private fun onInlineVideoTerminal() {
        // A terminal signal with no active inline video is ignored.
        if (!inlineVideoActive) return
        deactivateInlineVideo()

        // An optimistic load still running was blocked by the inline video; report it as failed.
        val job = optimisticJob
        // An optimistic job still running at this point was blocked by the inline video.
        if (job != null && job.isActive) {
            onBannerLoadFailed(
                CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                    "Unable to load a new ad while inline video is active.",
                ),
            )
        }

        // Wait for the refresh timer before the next load.
        startRefreshLoop(loadImmediately = false)
    }

    internal fun deactivateInlineVideo() {
        inlineVideoActive = false
        bannerRefreshTimer.setInlineVideoActive(false, refreshDelayMillis)
    }

    internal fun destroyCurrentBanner() {
        eventObserverJob?.cancel()
        eventObserverJob = null
        // Wind down any in-progress inline-video state before destroying.
        if (inlineVideoActive) deactivateInlineVideo()
        // A deposited fill belongs to the coordinator and must not be destroyed. On success the
        // deposit has already nulled currentBanner.
        if (depositLoadedFillIfEligible()) return
        currentBanner?.let {
            logger.d("Destroying current banner")
            // The listener is detached before destroy so no late suspension signal arrives.
            currentBanner?.wrapper?.setRefreshSuspensionListener(null)
            it.wrapper.destroy()
        }
        currentBanner = null
    }

    private fun depositLoadedFillIfEligible(): Boolean {
        val current = currentBanner ?: return false
        val wrapper = current.wrapper
        // Only a never-shown, transferable, live fill can be deposited.
        if (wrapper.didFireImpression || currentBannerShown || !wrapper.isTransferable || wrapper.isDestroyed) return false

        // A fill without telemetry cannot be deposited, so it is destroyed instead.
        val telemetry = current.telemetry ?: return false
        val auction = telemetry.auction
        val deposited = FillEntry.Loaded(
            wrapper,
            auction,
            telemetry.auctionPayload,
            wrapper.bidPayload,
            auction.auctionId,
            timeProvider.elapsedRealtime(),
            fillTtlMs,
            resolveOriginatingActivity(wrapper),
        )
        if (coordinator.depositUncommitted(deposited)) {
            // Prevent destroyCurrentBanner() from destroying the wrapper just deposited.
            currentBanner = null
            return true
        }
        return false
    }

    /** Deposit the not-yet-attached in-flight fill, if any. @return true if deposited. */
    private fun depositInFlightFillIfEligible(): Boolean {
        val wrapper = inFlightWrapper ?: return false
        val pendingLoad = inFlightPendingLoad ?: return false
        // A non-transferable or destroyed in-flight fill is not deposited.
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false
        val auctionContext = inFlightAuctionContext ?: return false
        val deposited = FillEntry.InFlight(
            wrapper,
            auctionContext,
            inFlightAuctionPayload,
            wrapper.bidPayload,
            auctionContext.auctionId,
            timeProvider.elapsedRealtime(),
            fillTtlMs,
            resolveOriginatingActivity(wrapper),
            pendingLoad,
        )
        if (coordinator.depositUncommitted(deposited)) {
            // The coordinator now owns the in-flight fill.
            inFlightDeposited = true
            inFlightWrapper = null
            inFlightPendingLoad = null
            inFlightAuctionContext = null
            return true
        }
        return false
    }

    /** Walks the wrapper's view context up to its Activity, if any. */
    private fun resolveOriginatingActivity(wrapper: AdViewWrapper): Activity? {
        // The ContextWrapper chain is followed down its base contexts. A base that is neither an
        // Activity nor a wrapper yields null.
        var context: Context? = wrapper.viewContext
        while (context != null) {
            when (context) {
                is Activity -> return context
                is ContextWrapper -> context = context.baseContext
                else -> return null
            }
        }
        return null
    }

    override fun destroy() {
        // This is set first so any later load() call is rejected.
        isDestroyed = true
        // This must run before scope.cancel() and destroyCurrentBanner(), while the in-flight
        // fields still describe the pending fill.
        depositInFlightFillIfEligible() // deposit fill that is still pending
        // Release a still-held load-slot token.
        loadToken?.finish()
        // Cancelling the scope stops the refresh loop, event observer and optimistic job.
        scope.cancel()
        // Listeners are cleared before the banner is torn down, so no callbacks fire during
        // destroy.
        listener = null
        revenueListener = null
        adLoader.clearAuctionDedup()
        // An unshown, transferable current fill may be deposited instead of destroyed.
        destroyCurrentBanner()
        bannerRefreshTimer.destroy()
    }
}
