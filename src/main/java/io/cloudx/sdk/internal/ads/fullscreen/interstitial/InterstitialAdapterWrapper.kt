/*
 * Adapts one interstitial ad adapter to the SDK's wrapper contract. It turns the adapter's
 * listener callbacks into wrapper events on a shared flow and records impressions, clicks and
 * errors in the lifecycle tracker. load() subscribes to that flow before it dispatches the
 * adapter's load on the adapter's required thread, then suspends until a Load or Error event
 * arrives. show() stores placement and custom data first so later callbacks report them, then
 * dispatches the adapter's show without waiting. destroy() runs at most once: it cancels the main
 * scope and destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Wrapper around a CloudXInterstitialAdapter instance.
 * Implements InterstitialWrapper and translates adapter events into unified wrapper events.
 */
internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    override val isTransferable: Boolean = false,
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : InterstitialWrapper {

    /**
     * Set by show() and passed to impression and click tracking; it stays null if those callbacks
     * arrive before any show().
     */
    private var customData: String? = null

    // Copied load response metadata, merged into impression and click tracking.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    // NB placement is set after construction
    private var placement: String? = null

    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")

    private val logger = CXLogger.forAdUnit(
        "InterstitialAdapterWrapper",
        ad.adUnitId
    )

    /**
     * Emission goes only through tryEmit, which never suspends. With no collectors, events are
     * dropped because replay is 0. With a slow collector, tryEmit fails once 64 events are
     * buffered.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(
        replay = 0, // no replay: new observers require next event
        extraBufferCapacity = 64, // buffer up to 64 events without suspension
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    /**
     * Holds the most recent adapter error. It is written only in onAdError and is never cleared
     * here.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Property initializers run top to bottom, so this must stay below _event and _lastErrorEvent.
     * A callback fired during adapter creation would otherwise reach uninitialized fields.
     */
    private val interstitialAdapter = createInterstitialAdapter(createAdapterListener())

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {

        // UNDISPATCHED runs the collector up to its first suspension right here, so the
        // subscription exists before load is dispatched. Because replay is 0, an adapter that
        // calls onAdLoaded synchronously would otherwise be missed and load() would hang.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }

        // Dispatch load() on the adapter's declared thread.
        dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
            interstitialAdapter.load(
                params = AdapterParamsFactory.createLoadParams()
            )
        }

        // If destroy() cancels the scope while this waits, await throws CancellationException
        // instead of returning a result.
        return when (val event = evtJob.await()) {
            is InterstitialWrapperEvent.Error -> event.error.toFailure()
            is InterstitialWrapperEvent.Load -> event.ad.toSuccess()
            else -> throw IllegalStateException(
                "Unexpected interstitial load event: $event"
            )
        }
    }

    /**
     * Placement and customData are stored before dispatch so the impression and click callbacks
     * triggered by this show can read them.
     */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData
        // Not waiting for adapter to respond to show. Its events are wrapped into wrapper events internally.
        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(
                params = AdapterParamsFactory.createShowParams(activity)
            )
        }

    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    private val destroyed = AtomicBoolean(false)

    override fun destroy() {
        // getAndSet makes every call after the first return immediately, even across threads, so
        // adapter.destroy() is called at most once.
        if (destroyed.getAndSet(true)) return
        scope.cancel()
        interstitialAdapter.destroy()
    }

    override val isDestroyed: Boolean get() = destroyed.get()

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    // NB viewContext not used by interstitial adapters; always null to satisfy interface.
    override val viewContext: Context? = null

    /**
     * Merges the stored load-response extras with a per-event delta from the adapter.
     */
    private fun effectiveExtraInfo(bundle: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(bundle)

    // Helper to get current ad with placement property
    private fun currentAd(): CloudXAd {
        // Placement is null until show() runs, so Load events carry the ad without a placement.
        return ad.withPlacement(placement)
    }

    private fun emitEvent(event: InterstitialWrapperEvent) {
        // A failed emit is only logged. The event is lost and never retried.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event.javaClass.simpleName}")
        }
    }

    private fun createAdapterListener() = object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(bundle: Bundle?) {
            // Replaces any earlier load extras; effectiveExtraInfo merges this into later
            // impression and click tracking.
            loadExtraInfo = bundle.copyExtraInfo()
            emitEvent(
                InterstitialWrapperEvent.Load(
                    ad = currentAd()
                )
            )
        }

        override fun onAdDisplayed(bundle: Bundle?) {
            emitEvent(
                InterstitialWrapperEvent.Show(
                    ad = currentAd()
                )
            )
        }

        // Tracking runs before the events are sent. Each impression callback yields exactly one
        // Impression event followed by one RevenuePaid event.
        override fun onAdImpression(bundle: Bundle?) {
            adLifecycleTracker.trackImpression(
                placement = placement,
                customData = customData,
                bundle = effectiveExtraInfo(bundle)
            )

            emitEvent(
                InterstitialWrapperEvent.Impression(
                    ad = currentAd()
                )
            )

            emitEvent(
                InterstitialWrapperEvent.RevenuePaid(
                    ad = currentAd()
                )
            )

        }

        override fun onAdClicked(bundle: Bundle?) {
            adLifecycleTracker.trackClick(
                placement = placement,
                customData = customData,
                bundle = effectiveExtraInfo(bundle)
            )
            emitEvent(
                InterstitialWrapperEvent.Click(
                    ad = currentAd()
                )
            )
        }

        override fun onAdHidden(bundle: Bundle?) {
            emitEvent(
                InterstitialWrapperEvent.Hide(
                    ad = currentAd()
                )
            )
        }

        // An Error event also completes a pending load() with a failure, because load() waits for
        // Error as well as Load.
        override fun onAdError(error: CloudXError, bundle: Bundle?) {
            adLifecycleTracker.trackError(error)
            emitEvent(
                InterstitialWrapperEvent.Error(
                    ad = currentAd(),
                    error = error
                )
            )
            // This is updated only after the Error event has been emitted, so a collector reacting
            // to that event may still read the previous value here.
            _lastErrorEvent.value = error
        }
    }
}
