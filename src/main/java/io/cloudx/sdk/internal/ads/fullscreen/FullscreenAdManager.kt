/*
 * Runs the load, keep, show and release cycle for one fullscreen ad unit, with all state confined
 * to one coroutine scope. A load reuses a ready held fill, else adopts a fill from the ad unit's
 * coordinator, else takes a load slot and runs an auction load. Every fill that becomes current
 * goes through keep(), which stores it in loaded, starts collecting its wrapper events and arms an
 * expiry timer. show() moves the fill from loaded to showing, so Hide, Error or the confirmation
 * timeout end its life with a release. destroy() deposits or releases what is held and cancels the
 * scope.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.SystemClock
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * True only for a non-null job that is still active, so a null job counts as not running.
 */
internal fun isRunning(job: Job?) = job?.isActive == true

/**
 * The load / show state machine shared by the interstitial, rewarded and app-open managers.
 *
 * One load runs at a time; its fill is kept until shown, destroyed or [expirationMs] old.
 * Wrapper events are mapped by [adEvent] to [FullscreenAdEvent]s and reported to [listener]
 * (and revenue to [revenueListener]). A show not confirmed by the wrapper's Show event within
 * [showConfirmationTimeoutMs] is reported as a display failure.
 *
 * With caching on ([cacheEnabledProvider]) a load first adopts the fill the ad unit's coordinator
 * holds (a preload, or one kept from a destroyed manager), a destroyed manager deposits its unshown
 * fill there, and each impression lets the coordinator preload the next fill ([preloadConfig]).
 */
internal class FullscreenAdManager<W : FullscreenAdWrapper<E>, E>(
    private val managerName: String,
    private val adUnitId: String,
    private val format: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val adEvent: E.() -> FullscreenAdEvent?,
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val expirationMs: Long = 240_000L,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val preloadLoadCount: Int = 0,
    private val preloadConfig: PreloadConfig? = null,
    private val maxConcurrentLoads: Int = 1,
) {
    private val logger = CXLogger.forAdUnit(managerName, adUnitId)
    // Every launch in this class uses this scope, so cancelling it in destroy() stops pending
    // loads, expiry timers and event collection together.
    private val scope = ThreadUtils.createMainScope(managerName)
    private val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    init {
        // Set at construction so the coordinator has the provider before this manager's first
        // adopt or deposit.
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
    }

    var listener: CloudXFullscreenAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private var loadJob: Job? = null
    private var expiryJob: Job? = null
    private var eventJob: Job? = null
    private var showingEventJob: Job? = null
    // The fill ready to show; show() clears it, and it becomes showing until Hide, Error, timeout
    // or destroy.
    private var loaded: LoadedAd<W>? = null
    private var showing: LoadedAd<W>? = null
    // Set true by the Show event, or by Error while showing; show() suspends until it turns true
    // or its timeout ends.
    private val shownConfirmed = MutableStateFlow(false)
    private var destroyed = false

    fun isAdReady(): Boolean = loaded?.wrapper?.isAdReady() == true

    /** Extras reach the auction through the ad's own PubBidRequestExtras, so none are kept here. */
    fun setExtraParameter(key: String, value: Any?) = Unit

    // Order matters: a held ready fill wins, then a coordinator fill, and only then is a load slot
    // taken.
    fun load() {
        if (destroyed) return
        loaded?.let { ready ->
            if (ready.wrapper.isAdReady()) {
                scope.launch { listener?.onAdLoaded(ready.ad) }
                return
            }
            // A held fill that is no longer ready is released, and loading continues as if none
            // were held.
            drop(ready)
        }
        // Adopting needs no load slot. The unchecked cast relies on the coordinator's entry
        // wrapping the same wrapper type W.
        coordinator.adoptUncommitted()?.let { entry ->
            @Suppress("UNCHECKED_CAST")
            val fill = LoadedAd(entry.wrapper as W, entry.wrapper.currentAdSnapshot, AdLoadTelemetry(entry.auctionContext, entry.auctionPayload))
            keep(fill)
            fillSourceNotifier.notifyLoadSuccess(adUnitId, entry.auctionId, entry.source)
            scope.launch { listener?.onAdLoaded(fill.ad) }
            return
        }
        // Per-ad-unit cap on loads in flight; a load over the cap fails at once.
        val token = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        // Null means the cap is reached; with maxConcurrentLoads 1, a second load() while one runs
        // fails at once with AD_NOT_READY.
        if (token == null) {
            logger.d("load() rejected: $maxConcurrentLoads load(s) already in flight")
            scope.launch { listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.AD_NOT_READY.toCloudXError("A load is already in flight")) }
            return
        }
        loadJob = scope.launch {
            val result = try {
                adLoader.load(loadStartTimeMs = System.currentTimeMillis())
            } finally {
                // In finally, so the slot is freed even when the load throws or the coroutine is
                // cancelled.
                token.finish()
            }
            when (result) {
                is CXResult.Success -> {
                    val fill = result.value
                    keep(fill)
                    coordinator.onPublisherLoadSuccess()
                    // Reports an empty auction id when the fill carries no telemetry.
                    fillSourceNotifier.notifyLoadSuccess(adUnitId, fill.telemetry?.auction?.auctionId.orEmpty(), "auction")
                    listener?.onAdLoaded(fill.ad)
                }
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
            }
        }
    }

    // Each fill gets its own expiry timer. The identity check makes a timer left from an earlier
    // fill do nothing once another fill is current; with expirationMs 240000, a fill kept at t is
    // dropped at t+240s unless shown first.
    private fun keep(fill: LoadedAd<W>) {
        loaded = fill
        observe(fill)
        expiryJob = scope.launch {
            delay(expirationMs)
            if (loaded === fill) {
                logger.d("Loaded ad expired after $expirationMs ms")
                drop(fill)
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        if (destroyed) return
        val fill = loaded
        // With nothing loaded, the failure carries a placeholder ad built from format, ad unit and
        // placement.
        if (fill == null || !fill.wrapper.isAdReady()) {
            val ad = fill?.ad ?: UnloadedErrorCloudXAd(format, adUnitId, placement)
            listener?.onAdDisplayFailed(ad, CloudXErrorCode.AD_NOT_READY.toCloudXError())
            return
        }
        // Clearing loaded first lets a later load() fetch a new fill while this one shows.
        loaded = null
        expiryJob?.cancel()
        showingEventJob?.cancel()
        // The shown fill's event collector moves to showingEventJob, so a new fill's observe()
        // cancels only its own collector, and Hide or Error still reach this fill.
        showingEventJob = eventJob
        eventJob = null
        showing = fill
        shownConfirmed.value = false
        scope.launch {
            fill.wrapper.show(activity, placement, customData)
            // Because shownConfirmed is a StateFlow, a Show that arrives during wrapper.show()
            // still completes the wait at once.
            val confirmed = withTimeoutOrNull(showConfirmationTimeoutMs) { shownConfirmed.first { it } }
            // The showing check skips the timeout report when Hide or Error has already ended this
            // show.
            if (confirmed == null && showing === fill) {
                logger.w("Show not confirmed within $showConfirmationTimeoutMs ms")
                showing = null
                listener?.onAdDisplayFailed(fill.ad, CloudXErrorCode.AD_NOT_READY.toCloudXError("Show not confirmed"))
                release(fill)
            }
        }
    }

    private fun observe(fill: LoadedAd<W>) {
        eventJob?.cancel()
        // Events that adEvent maps to null are ignored.
        eventJob = fill.wrapper.event.onEach { raw ->
            when (val event = raw.adEvent()) {
                is FullscreenAdEvent.Show -> {
                    shownConfirmed.value = true
                    listener?.onAdDisplayed(event.ad)
                }
                is FullscreenAdEvent.Impression -> preloadConfig?.let { coordinator.onImpression(event.ad.networkName, it) }
                is FullscreenAdEvent.RevenuePaid -> AdRevenueDispatcher.dispatch(event.ad, revenueListener)
                is FullscreenAdEvent.Click -> listener?.onAdClicked(event.ad)
                is FullscreenAdEvent.Hide -> {
                    listener?.onAdHidden(event.ad)
                    if (showing === fill) showing = null
                    // Released after Hide, whether or not the fill was still marked as showing.
                    release(fill)
                }
                is FullscreenAdEvent.Error -> {
                    // Errors from a fill that is loaded but not shown are ignored here.
                    if (showing === fill) {
                        showing = null
                        // Ends show()'s wait early, and its showing check then skips a second
                        // failure report.
                        shownConfirmed.value = true
                        listener?.onAdDisplayFailed(event.ad, event.error)
                        release(fill)
                    }
                }
                null -> Unit
            }
        }.launchIn(scope)
    }

    private fun drop(fill: LoadedAd<W>) {
        // Clears loaded only if this fill is still current, so a newer fill is kept.
        if (loaded === fill) loaded = null
        release(fill)
    }

    private fun release(fill: LoadedAd<W>) {
        adLoader.release(fill)
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        // Listeners are cleared first, so nothing reaches the publisher after destroy.
        listener = null
        revenueListener = null
        // A loaded fill goes to the coordinator when it is accepted, and is released only when it
        // is refused.
        loaded?.let { fill -> if (!deposit(fill)) release(fill) }
        showing?.let(::release)
        loaded = null
        showing = null
        scope.cancel()
    }

    /** Hands an unshown fill to the ad unit's coordinator; false when it does not take it. */
    private fun deposit(fill: LoadedAd<W>): Boolean {
        // Refused when the fill has no telemetry, its wrapper is not transferable, or it is no
        // longer ready. Accepted entries are stamped with the current elapsed realtime and this
        // manager's expirationMs.
        val telemetry = fill.telemetry ?: return false
        if (!fill.wrapper.isTransferable || !fill.wrapper.isAdReady()) return false
        return coordinator.depositUncommitted(
            FillEntry.Loaded(fill.wrapper, telemetry.auction, telemetry.auctionPayload, fill.wrapper.bidPayload,
                telemetry.auction.auctionId, SystemClock.elapsedRealtime(), expirationMs, null),
        )
    }

    companion object {
        /**
         * Default wait, in milliseconds, for the Show event after wrapper.show() is called.
         */
        const val SHOW_CONFIRMATION_TIMEOUT_MS = 10_000L
    }
}
