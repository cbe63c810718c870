/*
 * Runs the whole lifecycle of one native ad unit: loading, showing, expiring and releasing its
 * fill. load() picks one path: reuse a fresh current fill, adopt a preserved fill from the
 * per-ad-unit coordinator, or run an auction through adLoader while holding a coordinator load
 * token. Each fill that becomes currentAd gets three watchers: an adapter event observer, an
 * expiration timer and an app-lifecycle observer, all launched on scope and torn down together by
 * detachCurrent(). Rendering copies the fill's assets into the publisher's CloudXNativeAdView and
 * registers clickable views; a render failure during load fails the load and destroys the fill.
 * Replacing or destroying a fill goes through destroyCurrent(), which either hands an unshown,
 * fresh, transferable fill back to the coordinator or destroys it.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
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
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * fillTtlMs only sets the TTL of fills deposited with the coordinator and the default
 * preloadConfig; the in-memory expiration timer always uses EXPIRATION_TIMEOUT_MS.
 * maxConcurrentLoads is passed unchanged to coordinator.tryBeginPublisherLoad().
 */
internal class NativeManager(
    private val adUnitId: String,
    private val adLoader: CXAdLoader<NativeWrapper>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillTtlMs: Long = EXPIRATION_TIMEOUT_MS,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXDestroyable {
    private val logger = CXLogger.forAdUnit("NativeManager", adUnitId)
    // Every listener callback, observer and load job runs as a coroutine in this scope, so
    // destroy() cancelling it stops all of them at once.
    private val scope = ThreadUtils.createMainScope("NativeManager")
    // Zero means no load attempt is waiting to be timed; load() sets it once per attempt and
    // recordMethodLoad() clears it.
    private val loadStartTimeMs = AtomicLong(0)
    // Coordinator looked up by adUnitId; it hands out load tokens, receives impressions and stores
    // or returns preserved (uncommitted) fills.
    private val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    init {
        // Installed on every construction, so the coordinator follows the provider of the most
        // recently created manager for this ad unit.
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
    }

    // Set by destroy(); load() refuses to run afterwards and finalize() uses it to detect a
    // missing destroy().
    private var isDestroyed = false

    // While this job is active, load() rejects new calls. It is cleared early only by
    // failRenderedLoad() or by a post-load adapter error, and only if it still refers to the same
    // job.
    internal var loadJob: Job? = null

    // Token from tryBeginPublisherLoad(); finished in the load job's finally block, before the
    // next load starts and on destroy().
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    var nativeAdListener: CloudXNativeAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    // The fill currently owned by this manager; null after detach, after a deposit or before the
    // first success.
    internal var currentAd: LoadedAd<out NativeWrapper>? = null

    private var eventObserverJob: Job? = null

    // Impression latch for the currently-displayed fill.
    // Set by onImpression, read by destroyCurrent() to decide deposit eligibility, reset
    // by observeEvents() (new load).
    internal var currentImpressionFired = false

    // Null while the app is backgrounded or when no fill is held; the ON_START handler only
    // resumes when it is null.
    internal var expirationJob: Job? = null
    // Absolute elapsedRealtime() deadline of the current fill.
    internal var expirationDeadlineElapsed = 0L

    // Collects app lifecycle events for the current fill so the expiration countdown can pause and
    // resume.
    private var foregroundObserverJob: Job? = null

    // Possible outcomes, in order: reject after destroy, reject while a load is running, serve a
    // fresh current fill, adopt a preserved fill, reject over the concurrency cap, or launch an
    // auction.
    fun load(adView: CloudXNativeAdView?) {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }

        // Established before any load attempt; consumed once at a terminal outcome (method_load).
        // CAS keeps an already recorded start time.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())

        // A rejected in-flight call gets no listener callback, and the start time set just above
        // stays recorded for the running load's terminal outcome.
        val over = loadJob?.isActive == true
        if (over) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // A fresh current fill is served again without an auction; a stale one is torn down first
        // and a new fill is fetched.
        val current = currentAd
        if (current != null) {
            if (!isStale(current)) {
                logger.w("Ad already loaded")
                TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadServedCached)
                // When the caller passes a view, the fill is rendered before success is reported,
                // and a render failure replaces the success callback.
                if (adView != null) {
                    val failure = renderIntoView(current.wrapper, adView)
                    if (failure != null) {
                        failRenderedLoad(failure, job = null)
                        return
                    }
                }

                recordMethodLoad(current.telemetry)
                // Posted to scope, so the success callback arrives after load() has returned, not
                // inside it.
                scope.launch { nativeAdListener?.onNativeAdLoaded(adView, current.ad) }
                return
            }

            // Evict the expired fill before starting the next auction.
            logger.i("Discarding stale loaded ad before reloading")
            // isStale() is true here, so the destroyCurrent() that follows destroys the fill
            // rather than depositing it.
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }

        // Releases a token left by an earlier load before a new one is requested or a preserved
        // fill is adopted.
        loadToken?.finish()
        loadToken = null

        // Adopt a preserved fill instead of starting a fresh auction.
        coordinator.adoptUncommitted()?.let { entry ->
            val adopted = entry.wrapper as? NativeAdapterWrapper
            // Adopted fills must wrap a NativeAdapterWrapper; any other wrapper is destroyed and
            // load() goes on to a fresh auction.
            if (adopted == null) {
                logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                entry.wrapper.trackDestroyed("adopt_type_mismatch")
                entry.wrapper.destroy()
                // fall through to a fresh auction
            } else {
                // Only the adopted auction's id is evicted from the dedup cache, unlike the
                // argument-less calls elsewhere.
                adLoader.clearAuctionDedup(entry.auctionId)
                // By this point currentAd is already null (it was either absent or stale and
                // destroyed), so this call mostly clears leftover watcher jobs and the deadline.
                destroyCurrent()

                val telemetry = AdLoadTelemetry(entry.auctionContext, entry.auctionPayload)
                val ad = adopted.currentAdSnapshot
                val loaded = LoadedAd(adopted, ad, telemetry, AdOrigin.CLOUDX_AUCTION)
                currentAd = loaded
                // No publisher job is passed, so a later adapter error on this fill leaves loadJob
                // untouched.
                observeEvents(loaded, publisherLoadJob = null)
                startExpirationTimer(loaded)
                observeForegroundState(loaded)

                if (adView != null) {
                    val failure = renderIntoView(loaded.wrapper, adView)
                    if (failure != null) {
                        failRenderedLoad(failure, job = null)
                        loadStartTimeMs.set(0)
                        return
                    }
                }

                // Latency measures closest to the moment the caller actually sees the ad.
                recordMethodLoad(telemetry)
                // Reports the source recorded in the preserved entry, whereas the auction path
                // always reports "auction".
                fillSourceNotifier.notifyLoadSuccess(adUnitId, entry.auctionId, entry.source)
                logger.i("Adopted preserved fill (auction=${entry.auctionId})")
                scope.launch { nativeAdListener?.onNativeAdLoaded(adView, ad) }
                return
            }
        }

        logger.i("Loading native ad")

        // Remember the previous snapshot auctionId so it can be evicted from the dedup cache
        // once a new ad replaces the current one.
        val auctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // A null token means the coordinator refused the load because of maxConcurrentLoads; the
        // caller gets a synchronous failure.
        val token = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (token == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = token

        loadJob = scope.launch {
            // Keeps a reference to this job so the teardown paths can clear loadJob only if it has
            // not been replaced since.
            val jobRef = currentCoroutineContext()[Job]
            try {
                // Passes the attempt's start time to the loader; it is read, not consumed, so
                // recordMethodLoad() can still take it.
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        // The previous auction's dedup entry is evicted only when a new fill
                        // actually replaces it; a failed load keeps it.
                        auctionId?.let { adLoader.clearAuctionDedup(it) }
                        // The previous fill may be deposited with the coordinator here instead of
                        // destroyed, if it is still unshown and fresh.
                        destroyCurrent()
                        currentAd = loaded

                        // All three watchers are attached before rendering, so an adapter error or
                        // app backgrounding during render is already tracked.
                        observeEvents(loaded, jobRef)
                        startExpirationTimer(loaded)
                        observeForegroundState(loaded)

                        if (adView != null) {
                            val failure = renderIntoView(loaded.wrapper, adView)
                            if (failure != null) {
                                failRenderedLoad(failure, jobRef)
                                return@launch
                            }
                        }

                        // The coordinator hears of success only after rendering succeeded; a
                        // render failure returns before this point.
                        coordinator.onPublisherLoadSuccess()
                        // Latency measures closest to the moment the caller actually sees the ad.
                        recordMethodLoad(loaded.telemetry)
                        // Without telemetry the notifier receives an empty auction id.
                        fillSourceNotifier.notifyLoadSuccess(adUnitId, loaded.telemetry?.auction?.auctionId.orEmpty(), "auction")
                        // Called directly inside the coroutine, unlike the cached and adopted
                        // paths, which launch the callback separately.
                        nativeAdListener?.onNativeAdLoaded(adView, loaded.ad)
                    }

                    is CXResult.Failure -> {
                        val err = result.error
                        logger.e("Native ad load failed: ${err.formattedMessage}", err.cause)
                        recordMethodLoad(error = err)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation, for example from scope.cancel() in destroy(), ends the
                // job without a failure callback or telemetry sample.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val err = e.toCloudXError()
                recordMethodLoad(error = err)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
            } finally {
                // Runs for success, failure, exceptions and cancellation, so the coordinator's
                // concurrency slot is always returned.
                loadToken?.finish()
            }
        }
    }

    // Runs synchronously in load(): the sample is recorded and the failure listener is called
    // before load() returns.
    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached (${maxConcurrentLoads})")
        TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedConcurrency)
        val err = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            message = "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        recordMethodLoad(error = err)
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, err)
    }

    // Native-specific: register the view for SDK-managed impression/click tracking.
    fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        // Each rejection path only logs; none of them calls the listener except the expired case.
        val current = currentAd
        if (current == null) {
            val err = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                message = "render() called but no ad is loaded"
            )
            logger.e(err.formattedMessage)
            return
        }

        // Matching compares ad unit, network and revenue rather than object identity, so a
        // different ad object with equal values passes.
        if (ad.adUnitId != current.ad.adUnitId || ad.networkName != current.ad.networkName || ad.revenue != current.ad.revenue) {
            val err = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                message = "render() called with a stale or mismatched ad object"
            )
            logger.e(err.formattedMessage)
            return
        }

        // Only the adapter's expiry flag is checked here; a passed expirationDeadlineElapsed alone
        // does not block render().
        val expired = current.wrapper.loadedNativeAd?.isExpired == true
        if (expired) {
            val err = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                message = "Native ad is expired and cannot be rendered"
            )
            logger.e(err.formattedMessage)
            nativeAdListener?.onNativeAdExpired(current.ad)
            return
        }

        // On failure the fill stays loaded and no listener is called; the view is cleared only if
        // this ad still owns it.
        renderIntoView(current.wrapper, adView)?.let {
            logger.e(it.error.formattedMessage)
            it.nativeAd?.let { nativeAd -> clearRenderedAssetsIfOwned(it.adView, nativeAd) }
        }
    }

    // Native-specific: stop impression/click tracking for the given ad.
    fun destroyAd(ad: CloudXAd) {
        // Matches by adUnitId only; the fill may be deposited with the coordinator instead of
        // destroyed.
        val current = currentAd
        if (current != null && current.ad.adUnitId == ad.adUnitId) {
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }
    }

    override fun destroy() {
        // Set first so a load() triggered by a later callback is rejected.
        isDestroyed = true
        adLoader.clearAuctionDedup()
        // Runs before the listeners are nulled; deposit eligibility is judged exactly as in a
        // normal replacement.
        destroyCurrent()
        nativeAdListener = null
        revenueListener = null
        loadToken?.finish()
        // Cancels the load job and all watchers; the load job's finally block then finishes its
        // token.
        scope.cancel()
    }

    // Only logs a warning on collection; no ad resources are released here.
    @Suppress("deprecation")
    protected fun finalize() {
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. Always call destroy() to release ad resources.",
            )
        }
    }

    // Stale when the adapter reports expiry or the absolute expiration deadline has passed.
    private fun isStale(ad: LoadedAd<out NativeWrapper>): Boolean {
        // Example: after detachCurrent() the deadline is 0, so only the adapter's flag can make a
        // fill stale.
        val expired = ad.wrapper.loadedNativeAd?.isExpired == true
        val timerExpired = expirationDeadlineElapsed > 0 &&
            timeProvider.elapsedRealtime() >= expirationDeadlineElapsed
        return expired || timerExpired
    }

    // Carries the view and the native ad so the caller can undo the assets this manager placed;
    // nativeAd is null when no assets existed, which skips clearing.
    private data class NativeRenderFailure(
        val error: CloudXError,
        val adView: CloudXNativeAdView,
        val nativeAd: CloudXNativeAd?,
    )

    // Fills the publisher's view and registers it for interaction; returns the failure, if any.
    private fun renderIntoView(wrapper: NativeWrapper, adView: CloudXNativeAdView): NativeRenderFailure? {
        /**
         * A wrapper without a loaded native ad fails before the view is touched.
         */
        val loadedNativeAd = wrapper.loadedNativeAd
            ?: return NativeRenderFailure(
                error = CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                    message = "Cannot render: native ad assets not available"
                ),
                adView = adView,
                nativeAd = null
            )
        /**
         * The view is populated first (which also marks it as owned by this ad), so the failure
         * path can clear it even when interaction registration fails.
         */
        populateViewWithAssets(adView, loadedNativeAd)
        val renderResult = loadedNativeAd.prepareForInteraction(buildClickableViews(adView), adView)
        if (!renderResult) {
            return NativeRenderFailure(
                error = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    message = "Cannot render: native ad failed to register for interaction"
                ),
                adView = adView,
                nativeAd = loadedNativeAd
            )
        }
        return null
    }

    // Shared by every render failure during load(); job is null on the cached and adopted paths.
    private fun failRenderedLoad(failure: NativeRenderFailure, job: Job?) {
        logger.e(failure.error.formattedMessage)
        recordMethodLoad(error = failure.error)
        adLoader.clearAuctionDedup()
        // The fill is detached before the view is cleared and destroyed only afterwards, so no
        // watcher acts on a fill that is half torn down.
        val detached = detachCurrent()
        failure.nativeAd?.let { clearRenderedAssetsIfOwned(failure.adView, it) }
        detached?.destroy()
        // The job is still running at this point; clearing loadJob lets a load() called from the
        // failure listener start instead of being rejected as in-flight.
        if (job != null && loadJob === job) {
            loadJob = null
        }
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, failure.error)
    }

    private fun clearRenderedAssetsIfOwned(adView: CloudXNativeAdView, ad: CloudXNativeAd) {
        // Identity check: a view that another ad has since rendered into is left alone.
        if (adView.renderedNativeAd !== ad) return

        adView.titleView?.text = null
        adView.bodyView?.text = null
        adView.advertiserView?.text = null
        (adView.callToActionView as? TextView)?.text = null

        // The CTA slot can be a non-TextView, so it is hidden even when its text cannot be
        // cleared.
        adView.callToActionView?.visibility = View.GONE

        adView.iconView?.setImageDrawable(null)
        adView.iconView?.visibility = View.GONE

        // SDK-filled slots: remove the children, then hide the empty container.
        adView.mediaContentViewGroup?.run {
            removeAllViews()
            visibility = View.GONE
        }
        adView.optionsContentViewGroup?.run {
            removeAllViews()
            visibility = View.GONE
        }
        adView.starRatingContentViewGroup?.run {
            removeAllViews()
            visibility = View.GONE
        }

        // Clear ownership only after every asset view has been reset.
        adView.renderedNativeAd = null
    }

    // Assets are set before prepareForInteraction() is called on the native ad.
    private fun populateViewWithAssets(adView: CloudXNativeAdView, ad: CloudXNativeAd) {
        // Null text becomes an empty string so a recycled view does not keep the previous ad's
        // text.
        adView.titleView?.text = ad.title ?: ""
        adView.bodyView?.text = ad.body ?: ""
        adView.advertiserView?.text = ad.advertiser ?: ""

        // CTA: set text first, then gate visibility — null CTA keeps the slot GONE (not blank-visible).
        (adView.callToActionView as? TextView)?.text = ad.callToAction ?: ""
        adView.callToActionView?.visibility = if (ad.callToAction != null) View.VISIBLE else View.GONE

        // Visibility follows whether the binder managed to bind an image, not merely whether an
        // icon asset exists.
        if (NativeImageAssetBinder.bind(adView.iconView, ad.icon)) {
            adView.iconView?.visibility = View.VISIBLE
        } else {
            adView.iconView?.visibility = View.GONE
        }

        val mediaView = ad.mediaView
        if (mediaView != null) {
            adView.mediaContentViewGroup?.run {
                // Detach from any prior parent before insertion — a view can only have one parent.
                removeAllViews()
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                // Inserting mediaView without removing it from its old parent would throw, because
                // a View can have only one parent.
                addView(mediaView)
                visibility = View.VISIBLE
            }
        } else {
            adView.mediaContentViewGroup?.run {
                removeAllViews()
                visibility = View.GONE
            }
        }

        val optionsView = ad.optionsView
        if (optionsView != null) {
            adView.optionsContentViewGroup?.run {
                // Detach from any prior parent before insertion.
                removeAllViews()
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                addView(optionsView)
                visibility = View.VISIBLE
            }
        } else {
            adView.optionsContentViewGroup?.run {
                removeAllViews()
                visibility = View.GONE
            }
        }

        // Star rating is only shown when it reaches MIN_VISIBLE_STAR_RATING.
        val rating = ad.starRating?.takeIf { it.toDouble() >= MIN_VISIBLE_STAR_RATING }?.toFloat()
        // Example: a rating of 4.5 is shown as 4.5 of 5 stars; 2.9 falls below 3.0 and hides the
        // slot.
        if (rating != null) {
            adView.starRatingContentViewGroup?.run {
                removeAllViews()
                // Publisher layout may not declare a RatingBar, so we create one programmatically.
                val ratingBar = RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply {
                    // Fixed to five stars and indicator-only, so users cannot change the rating.
                    numStars = 5
                    this.rating = rating
                    setIsIndicator(true)
                }
                addView(ratingBar)
                visibility = View.VISIBLE
            }
        } else {
            adView.starRatingContentViewGroup?.run {
                removeAllViews()
                visibility = View.GONE
            }
        }

        // Marks the view as rendered by this ad; clearRenderedAssetsIfOwned() compares against
        // this.
        adView.renderedNativeAd = ad
    }

    // The options and star-rating slots are left out, so taps on them are not registered through
    // this list.
    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> =
        listOfNotNull(
            adView.callToActionView,
            adView.titleView,
            adView.bodyView,
            adView.iconView,
            adView.mediaContentViewGroup,
            adView.advertiserView,
        )

    // Example: start 1,000 and now 1,350 give durationMs 350; a second call in the same attempt
    // finds 0 and records nothing.
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        // getAndSet(0) consumes the timestamp atomically so a load attempt records at most one sample.
        val start = loadStartTimeMs.getAndSet(0L)
        if (start > 0L) {
            TelemetryMetricsCollector.getInstance().track(
                TelemetryMetric.MethodLoad(
                    durationMs = timeProvider.uptimeMillis() - start,
                    auction = telemetry?.auction,
                    auctionPayload = telemetry?.auctionPayload ?: "",
                    error = error?.toTelemetryError()
                )
            )
        }
    }

    // Both watchers are children of eventObserverJob, so cancelling it (in detachCurrent() or on
    // the next call) stops both.
    private fun observeEvents(ad: LoadedAd<out NativeWrapper>, publisherLoadJob: Job?) {
        val wrapper = ad.wrapper
        eventObserverJob?.cancel()
        // A new fill starts with no impression, which makes it eligible for deposit again.
        currentImpressionFired = false
        eventObserverJob = scope.launch {
            launch {
                wrapper.event.collect {
                    when (it) {
                        is NativeWrapperEvent.Impression -> {
                            logger.i("Native ad impression")
                            currentImpressionFired = true
                            // The coordinator is told of each impression with the network name and
                            // preload settings; revenue is dispatched right after.
                            coordinator.onImpression(it.ad.networkName, preloadConfig)
                            AdRevenueDispatcher.dispatch(it.ad, revenueListener)
                        }
                        is NativeWrapperEvent.Click -> {
                            logger.i("Native ad clicked")
                            nativeAdListener?.onNativeAdClicked(it.ad)
                        }
                        is NativeWrapperEvent.Closed -> {
                            logger.i("Native ad closed via AdChoices opt-out")
                            nativeAdListener?.onNativeAdClosed(it.ad)
                        }
                        is NativeWrapperEvent.Expired -> {
                            logger.i("Native ad expired")
                            nativeAdListener?.onNativeAdExpired(it.ad)
                        }
                        is NativeWrapperEvent.Error -> logger.w("Native ad error: ${it.error.formattedMessage}")
                        is NativeWrapperEvent.NativeAdLoaded -> Unit
                    }
                }
            }
            launch {
                // Suspends until the wrapper reports its first non-null error; later errors are
                // not handled here.
                val event = wrapper.lastErrorEvent.first { it != null }
                // Skips the error if this wrapper has already been replaced or detached.
                if (event != null && currentAd?.wrapper === wrapper) {
                    logger.e("Post-load adapter error: ${event.formattedMessage} — destroying native ad")
                    adLoader.clearAuctionDedup()
                    // An errored fill is destroyed and never deposited, even if no impression
                    // fired.
                    detachCurrent()?.destroy()
                    if (publisherLoadJob != null && loadJob === publisherLoadJob) {
                        loadJob = null
                    }
                    nativeAdListener?.onNativeAdLoadFailed(adUnitId, event)
                }
            }
        }
    }

    private fun startExpirationTimer(ad: LoadedAd<out NativeWrapper>) {
        expirationJob?.cancel()
        // Example: elapsedRealtime 10,000 gives a deadline of 3,610,000, one hour later.
        expirationDeadlineElapsed = timeProvider.elapsedRealtime() + EXPIRATION_TIMEOUT_MS
        expirationJob = scope.launch {
            delay(EXPIRATION_TIMEOUT_MS)
            // The timer only notifies the listener; the fill stays loaded, and isStale() catches
            // the passed deadline on the next load().
            if (currentAd?.wrapper === ad.wrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(ad.ad)
            }
        }
    }

    // Pauses the expiration countdown while the app is backgrounded; the deadline is kept.
    internal fun pauseExpirationTimer() {
        // The deadline is kept, so resumeExpirationTimer() can work out how much time remains.
        val job = expirationJob ?: return
        if (!job.isActive) return
        job.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }

    // Resumes the countdown with the remaining time, or reports expiry if the deadline passed
    // while backgrounded.
    internal fun resumeExpirationTimer(ad: LoadedAd<out NativeWrapper>) {
        // Example: deadline 3,610,000 and now 3,000,000 give 610,000 ms remaining, logged as 610s.
        val remaining = expirationDeadlineElapsed - timeProvider.elapsedRealtime()
        // expirationJob stays null in this branch, so a later ON_START for the same fill enters
        // here again.
        if (remaining <= 0L) {
            logger.i("Native ad expired while backgrounded")
            nativeAdListener?.onNativeAdExpired(ad.ad)
            return
        }
        expirationJob = scope.launch {
            delay(remaining)
            if (currentAd?.wrapper === ad.wrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(ad.ad)
            }
        }
        logger.d("Expiration timer resumed — ${remaining / 1000}s remaining")
    }

    private fun observeForegroundState(ad: LoadedAd<out NativeWrapper>) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            appLifecycleEvents.collect { event ->
                if (currentAd?.wrapper !== ad.wrapper) return@collect
                when (event) {
                    Lifecycle.Event.ON_STOP -> pauseExpirationTimer()
                    Lifecycle.Event.ON_START -> {
                        // Resumes only a paused timer; a running timer or a cleared deadline (0)
                        // is left alone.
                        if (expirationJob == null && expirationDeadlineElapsed > 0) {
                            resumeExpirationTimer(ad)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    // Tears down current-fill wiring. Idempotent. Returns the wrapper still bound to this slot.
    private fun detachCurrent(): NativeWrapper? {
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        // Resetting the deadline to 0 turns off the timer part of isStale() until a new timer
        // starts.
        expirationDeadlineElapsed = 0L
        val wrapper = currentAd?.wrapper
        currentAd = null
        return wrapper
    }

    // Returns true if the current fill was deposited with the coordinator (ownership transferred).
    private fun depositLoadedFillIfEligible(): Boolean {
        val loaded = currentAd ?: return false
        val wrapper = loaded.wrapper
        // A fill that has already shown an impression is never banked for reuse.
        if (currentImpressionFired) return false
        if (isStale(loaded)) return false
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false
        // Fills without telemetry cannot be deposited because the entry needs their auction data.
        val telemetry = loaded.telemetry ?: return false
        val auction = telemetry.auction
        val entry = FillEntry.Loaded(
            wrapper,
            auction,
            telemetry.auctionPayload,
            wrapper.bidPayload,
            auction.auctionId,
            timeProvider.elapsedRealtime(),
            fillTtlMs,
            null,
        )
        return if (coordinator.depositUncommitted(entry)) {
            // Clearing currentAd makes the following detachCurrent() return null, so the banked
            // wrapper is not destroyed.
            currentAd = null  // ownership transferred — fill is banked
            true
        } else false
    }

    private fun destroyCurrent() {
        // Exactly one owner remains: either the coordinator keeps the wrapper, or it is destroyed
        // here.
        if (depositLoadedFillIfEligible()) {
            detachCurrent()
        } else {
            detachCurrent()?.destroy()  // ineligible (impression fired / expired / non-transferable / deposit failed)
        }
    }

    companion object {
        /**
         * 3,600,000 ms is one hour; the expiration timer and deadline always use this value.
         */
        const val EXPIRATION_TIMEOUT_MS = 3600_000L

        // Minimum star rating shown in the star-rating slot.
        private const val MIN_VISIBLE_STAR_RATING = 3.0
    }
}
