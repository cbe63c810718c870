/*
 * Wraps a banner adapter so it can be driven as an ad view. Listener callbacks from the adapter
 * become events on a replaying shared flow, and impressions, clicks and errors are reported to the
 * lifecycle tracker. `load` waits for the first Load or Error event after asking the adapter to
 * load. An attach request made before the view arrives is remembered and carried out once
 * `onAdLoaded` stores the view. `destroy` runs its cleanup once, and suspend and resume pause or
 * show the view on the main thread.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.util.CXResult
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// AdViewAdapterWrapper - Adapter bridge for banner ad views
// ─────────────────────────────────────────────────────────────────────────────

internal class AdViewAdapterWrapper(
    private val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    @Volatile private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    private val transferable: Boolean = false,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter
) : AdViewWrapper {

    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdViewAdapterWrapper")

    /**
     * Replay of 4 matters for `load`: if the adapter reports a result before the `first` collector
     * subscribes, the collector still receives the event from the replay cache.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(replay = 4)
    /**
     * Set only after the matching Error event has been emitted, so observers of this flow see the
     * error after event collectors can.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    // Thread-safe flag for destroyed state
    private val destroyed = AtomicBoolean(false)

    /**
     * Built after `scope`, `_event` and `destroyed` are initialized, because the listener's
     * callbacks use them. Any callback fired during this call would still see the properties
     * declared below it unset.
     */
    private val bannerAdapter: CloudXAdViewAdapter = createBannerAdapter(createAdapterListener())
    /**
     * Stored on the main scope in `onAdLoaded`. `attachedView` is non-null only while the view is
     * meant to be inside the container, and guards against adding it twice.
     */
    @Volatile private var loadedView: View? = null
    @Volatile private var attachedView: View? = null
    @Volatile private var loadExtraInfo: Bundle? = null
    /**
     * Set when `attachToAdViewContainer` runs before a view exists; `onAdLoaded` consumes it.
     */
    @Volatile private var pendingAttach: Boolean = false
    @Volatile private var suspended: Boolean = false
    @Volatile private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    /**
     * Null before the adapter delivers a view and again after `destroy`.
     */
    override val viewContext: Context?
        get() = loadedView?.context

    /**
     * Returns true if this ad view has been destroyed.
     */
    override val isDestroyed: Boolean get() = destroyed.get()

    override val isTransferable: Boolean get() = transferable

    /**
     * Returns true if an impression was already fired for this ad.
     */
    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd get() = ad

    /**
     * The collector is started before the adapter load is dispatched so a fast result is not
     * missed. For example, an adapter error emits Error, `first` returns it, and a failure is
     * returned. The `else` branch cannot match given the filter. If `destroy` cancels the scope
     * during the wait, `await` throws a cancellation exception.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val deferred = scope.async { event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error } }
        dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) { bannerAdapter.load(AdapterParamsFactory.createLoadParams()) }
        return when (val res = deferred.await()) {
            is AdViewWrapperEvent.Error -> res.error.toFailure()
            is AdViewWrapperEvent.Load -> res.ad.toSuccess()
            else -> error("Unexpected ad-view load event: $res")
        }
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        adViewContainer = container
    }

    /**
     * `destroyed` is re-checked after each step because `destroy` may run on another thread
     * between them. Claiming `attachedView` before `onAdd` makes a second concurrent call return
     * early. If destroy wins after the add, the view is removed again. Exceptions from the adapter
     * hook are logged and not rethrown.
     */
    override fun attachToAdViewContainer() {
        if (destroyed.get()) return
        val view = loadedView
        if (view == null) {
            pendingAttach = true
            return
        }
        if (attachedView != null) return
        attachedView = view
        if (destroyed.get()) {
            attachedView = null
            return
        }
        adViewContainer.onAdd(view)
        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(view)
            return
        }
        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (e: Exception) {
            logger.e("onAttachedToAdViewContainer failed", e)
        }
    }

    override fun setRefreshSuspensionListener(refreshSuspensionListener: ((Boolean) -> Unit)?) {
        this.refreshSuspensionListener = refreshSuspensionListener
    }

    /**
     * The scope is cancelled before the adapter is destroyed, which stops pending event emits and
     * any waiting `load`. Removal is posted to the main thread and uses whichever container is
     * bound when it runs.
     */
    override fun destroy() {
        // Atomic getAndSet ensures cleanup runs exactly once
        if (destroyed.getAndSet(true)) return

        refreshSuspensionListener = null
        scope.cancel()
        bannerAdapter.destroy()

        val view = attachedView
        attachedView = null
        loadedView = null

        if (view != null) {
            ThreadUtils.runOnMain {
                adViewContainer.onRemove(view)
            }
        }
    }

    /**
     * The flag is set right away, so repeated calls are no-ops; the view work runs later on the
     * main thread. Clearing `attachedView` after removal lets a later `attachToAdViewContainer`
     * add the view again. `resumeRendering` only restores visibility and does not re-add it.
     */
    override fun suspendRendering() {
        if (destroyed.get() || suspended) return
        suspended = true

        ThreadUtils.runOnMain {
            val view = loadedView ?: return@runOnMain
            (view as? WebView)?.onPause()
            if (view.isAttachedToWindow) view.visibility = View.INVISIBLE
            if (attachedView != null) {
                attachedView = null
                adViewContainer.onRemove(view)
            }
        }
    }

    /**
     * Reverses the WebView pause and the visibility change but leaves container membership to
     * `attachToAdViewContainer`.
     */
    override fun resumeRendering() {
        if (destroyed.get() || !suspended) return
        suspended = false

        ThreadUtils.runOnMain {
            val view = loadedView ?: return@runOnMain
            (view as? WebView)?.onResume()
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Merges event extraInfo with loadExtraInfo.
     */
    private fun effectiveExtraInfo(param: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(param)

    private fun createAdapterListener(): CloudXAdViewAdapterListener = object : CloudXAdViewAdapterListener {
        // Lets an impression that arrives before `onAdLoaded` be recorded separately.
        @Volatile var loadDelivered = false

        // The extras are copied right away, while storing the view and any pending attach run on
        // the main scope before Load is emitted. So a `load` caller resumes only after an earlier
        // attach request has put the view in the container. A view that arrives while rendering is
        // suspended is paused at once.
        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            loadDelivered = true
            loadExtraInfo = extraInfo.copyExtraInfo()
            scope.launch {
                loadedView = view
                if (suspended) (view as? WebView)?.onPause()
                if (pendingAttach) {
                    pendingAttach = false
                    attachToAdViewContainer()
                }
                _event.emit(AdViewWrapperEvent.Load(ad))
            }
        }

        // Tells the refresh suspension listener `true` here and `false` in `onAdHidden`, but only
        // while not destroyed, checked on the main thread.
        override fun onAdDisplayed(extraInfo: Bundle?) {
            ThreadUtils.runOnMain {
                if (destroyed.get()) return@runOnMain
                refreshSuspensionListener?.invoke(true)
                scope.launch { _event.emit(AdViewWrapperEvent.Show(ad)) }
            }
        }

        // The impression is tracked even before load delivery, with an extra before-load record in
        // that case.
        override fun onAdImpression(extraInfo: Bundle?) {
            if (!loadDelivered) adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
            adLifecycleTracker.trackImpression(ad.placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch { _event.emit(AdViewWrapperEvent.Impression(ad)) }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(ad.placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch { _event.emit(AdViewWrapperEvent.Click(ad)) }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            ThreadUtils.runOnMain {
                if (destroyed.get()) return@runOnMain
                refreshSuspensionListener?.invoke(false)
                scope.launch { _event.emit(AdViewWrapperEvent.Hide(ad)) }
            }
        }

        override fun onAdExpanded(extraInfo: Bundle?) {
            scope.launch { _event.emit(AdViewWrapperEvent.Expanded(ad)) }
        }

        override fun onAdCollapsed(extraInfo: Bundle?) {
            scope.launch { _event.emit(AdViewWrapperEvent.Collapsed(ad)) }
        }

        // The tracker is told synchronously; the event emission and `lastErrorEvent` update happen
        // later on the scope.
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(AdViewWrapperEvent.Error(ad, error))
                _lastErrorEvent.value = error
            }
        }
    }
}
