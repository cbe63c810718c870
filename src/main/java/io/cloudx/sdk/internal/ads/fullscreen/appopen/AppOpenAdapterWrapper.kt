/*
 * Wraps an app-open ad adapter so the rest of the SDK sees its callbacks as a stream of wrapper
 * events and as suspendable load and show calls. The adapter is built during construction with a
 * listener whose callbacks record impressions, clicks and errors on the lifecycle tracker and emit
 * events on a buffered shared flow. load subscribes to that flow, starts the adapter load, and
 * resolves on the first Load or Error event. show stores placement and custom data, which later
 * callbacks attach to tracking and to the ad they report; destroy cancels the scope and destroys
 * the adapter once.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.util.CXResult
import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * App-open wrapper around a [CloudXAppOpenAdapter], translating adapter callbacks into wrapper events.
 */
internal class AppOpenAdapterWrapper(
  private val ad: CloudXAd,
  private val adLifecycleTracker: AdLifecycleTracker,
  override val bidPayload: String,
  private val transferable: Boolean = false,
  createAppOpenAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenWrapper {

  override val viewContext: Context? = null

  private val scope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")
  private val logger = CXLogger.forAdUnit("AppOpenAdapterWrapper", ad.adUnitId)

  /**
   * The 64 extra slots let tryEmit from adapter callbacks succeed without suspending while
   * collectors lag; with no replay, events emitted while nobody collects are not kept.
   */
  private val _event = MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
  private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

  override val event: SharedFlow<AppOpenWrapperEvent> = _event
  override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

  /**
   * Declared after the two flows because the listener built here emits into them.
   */
  private val appOpenAdapter: CloudXAppOpenAdapter = createAppOpenAdapter(createAdapterListener())

  private val destroyed = AtomicBoolean(false)
  override val isDestroyed: Boolean get() = destroyed.get()
  override val isTransferable: Boolean get() = transferable
  override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

  override suspend fun load(
    params: AdWrapperLoadParams,
  ): CXResult<CloudXAd> {
    // Subscribe before loading so a synchronous load callback is not missed.
    val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
      // UNDISPATCHED runs this up to its suspension inside first, so the collector is registered
      // before load is dispatched; Show, Click or other events arriving meanwhile are skipped.
      event.first { it is AppOpenWrapperEvent.Load || it is AppOpenWrapperEvent.Error }
    }

    val loadParams = AdapterParamsFactory.createLoadParams()

    dispatchAdapterOperation(appOpenAdapter.loadThreadRequirement) {
      appOpenAdapter.load(loadParams)
    }

    // The filter above passes only Load or Error, so the else branch fires only if that filter
    // changes.
    return when (val event = evtJob.await()) {
      is AppOpenWrapperEvent.Load -> event.ad.toSuccess()
      is AppOpenWrapperEvent.Error -> event.error.toFailure()
      else -> error("Unexpected app-open load event: $event")
    }
  }

  /**
   * Written by show and read by later callbacks, so tracking and reported ads carry the latest
   * show's values and a null placement before any show.
   */
  private var placement: String? = null
  private var customData: String? = null
  @Volatile
  private var loadExtraInfo: Bundle? = null

  override suspend fun show(
    activity: Activity,
    placement: String?,
    customData: String?,
  ) {
    // Stored before the adapter show is dispatched so callbacks fired during show already see
    // them.
    this.placement = placement
    this.customData = customData
    dispatchAdapterOperation(appOpenAdapter.showThreadRequirement) {
      appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
    }
  }

  override fun isAdReady(): Boolean = appOpenAdapter.isAdReady()
  override fun trackDestroyed(reason: String) {
    adLifecycleTracker.trackDestroyed(reason)
  }

  override val currentAdSnapshot: CloudXAd get() = currentAd()

  override fun destroy() {
    // getAndSet makes every destroy after the first, including concurrent ones, return here.
    if (destroyed.getAndSet(true)) return
    // Cancelling the scope also cancels a pending load's subscriber, so a load suspended in await
    // ends with a CancellationException.
    scope.cancel()
    appOpenAdapter.destroy()
  }

  private fun effectiveExtraInfo(bundle: Bundle?): Bundle? =
    loadExtraInfo.mergeEventExtraInfo(bundle)

  private fun currentAd(): CloudXAd = ad.withPlacement(placement)

  private fun emitEvent(event: AppOpenWrapperEvent) {
    // tryEmit returns false only when the buffer is full; the event is then dropped and only
    // logged.
    if (!_event.tryEmit(event)) logger.e("Failed to emit event: ${event::class.java.simpleName}")
  }

  private fun createAdapterListener(): CloudXAppOpenAdapterListener = object : CloudXAppOpenAdapterListener {
    override fun onAdLoaded(bundle: Bundle?) {
      // Kept so later impression and click tracking can merge in the load-time extras.
      loadExtraInfo = bundle.copyExtraInfo()
      emitEvent(AppOpenWrapperEvent.Load(currentAd()))
    }

    override fun onAdDisplayed(bundle: Bundle?) {
      emitEvent(AppOpenWrapperEvent.Show(currentAd()))
    }

    override fun onAdImpression(bundle: Bundle?) {
      adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(bundle))
      emitEvent(AppOpenWrapperEvent.Impression(currentAd()))
      // Every impression emits RevenuePaid right after Impression, in that order.
      emitEvent(AppOpenWrapperEvent.RevenuePaid(currentAd()))
    }

    override fun onAdClicked(bundle: Bundle?) {
      adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(bundle))
      emitEvent(AppOpenWrapperEvent.Click(currentAd()))
    }

    override fun onAdHidden(bundle: Bundle?) {
      emitEvent(AppOpenWrapperEvent.Hide(currentAd()))
    }

    override fun onAdError(error: CloudXError, bundle: Bundle?) {
      adLifecycleTracker.trackError(error)
      emitEvent(AppOpenWrapperEvent.Error(currentAd(), error))
      // Set after the Error event is emitted; it keeps the latest error and is not cleared here.
      _lastErrorEvent.value = error
    }
  }
}
