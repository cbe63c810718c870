/*
 * Wraps a native ad adapter so the SDK can drive it and observe it in one uniform way. The wrapper
 * creates the adapter with its own listener. That listener turns each adapter callback into a
 * tracker call and a NativeWrapperEvent, which it emits on a main-thread scope. load starts
 * waiting on that event stream, asks the adapter to load, then suspends until the first loaded or
 * error event and turns it into a result. destroy cancels the scope and destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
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
import io.cloudx.sdk.internal.withNativeAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Wraps a [CloudXNativeAdAdapter] to provide a uniform [NativeWrapper] implementation.
 */
internal class NativeAdapterWrapper internal constructor(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeWrapper {

    // Extra info reported by the adapter on load; merged into later event extra info.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Set only inside the coroutine launched by onNativeAdLoaded, just before the loaded event is
     * emitted, so collectors of that event already see it.
     */
    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    private val scope: CoroutineScope = ThreadUtils.createMainScope("NativeAdapterWrapper")
    /**
     * The replay of 16 lets a collector that subscribes late, such as load's waiter, still receive
     * events emitted before it started collecting.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event: SharedFlow<NativeWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    /**
     * The adapter is built during construction, so its listener can fire immediately; scope and
     * _event are declared above and are therefore initialized by then.
     */
    private val nativeAdapter: CloudXNativeAdAdapter = createNativeAdapter(createAdapterListener())
    private val destroyed = AtomicBoolean(false)

    override val isTransferable: Boolean get() = transferable
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override val isDestroyed: Boolean get() = destroyed.get()

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The waiter is started before the load is dispatched, and the replay buffer covers a
        // result emitted before the waiter actually subscribes.
        val deferredEvent = scope.async {
            event.first { evt ->
                evt is NativeWrapperEvent.NativeAdLoaded || evt is NativeWrapperEvent.Error
            }
        }
        dispatchAdapterOperation(nativeAdapter.loadThreadRequirement) {
            nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // The first predicate admits only loaded and error events, so the else branch cannot be
        // reached.
        return when (val evt = deferredEvent.await()) {
            is NativeWrapperEvent.NativeAdLoaded -> evt.ad.toSuccess()
            is NativeWrapperEvent.Error -> evt.error.toFailure()
            else -> error("Unexpected native load event: $evt")
        }
    }

    override fun destroy() {
        // getAndSet makes destroy idempotent: only the first call cancels the scope and destroys
        // the adapter.
        if (destroyed.getAndSet(true)) {
            return
        }
        scope.cancel()
        nativeAdapter.destroy()
    }

    /**
     * The stored load extra info is the receiver and the callback's extra info is the argument;
     * before any load the receiver is null.
     */
    private fun effectiveExtraInfo(extraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(extraInfo)

    /**
     * Built from loadedNativeAd at call time, so events created before the loaded ad is set pass
     * null here.
     */
    private fun currentAd(): CloudXAd = ad.withNativeAd(loadedNativeAd)

    private fun createAdapterListener(): CloudXNativeAdAdapterListener {
        return object : CloudXNativeAdAdapterListener {
            @Volatile
            private var loadDelivered = false

            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                loadDelivered = true
                // Stored before the coroutine launches, so impression or click callbacks arriving
                // right after load already merge it.
                loadExtraInfo = extraInfo.copyExtraInfo()
                scope.launch {
                    loadedNativeAd = nativeAd
                    _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (!loadDelivered) {
                    adLifecycleTracker.trackImpressionBeforeLoad()
                }
                // Tracking happens synchronously on the callback thread, while the matching event
                // is emitted later on the main scope.
                adLifecycleTracker.trackImpression(bundle = effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(NativeWrapperEvent.Impression(currentAd()))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(bundle = effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(NativeWrapperEvent.Click(currentAd()))
                }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeWrapperEvent.Closed(currentAd()))
                }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeWrapperEvent.Expired(currentAd()))
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(NativeWrapperEvent.Error(currentAd(), error))
                    // The state flow is updated only after the emit returns, so event collectors
                    // receive the error before lastErrorEvent changes.
                    _lastErrorEvent.value = error
                }
            }
        }
    }

    /**
     * Always null for this wrapper.
     */
    override val viewContext: Context?
        get() = null
}
