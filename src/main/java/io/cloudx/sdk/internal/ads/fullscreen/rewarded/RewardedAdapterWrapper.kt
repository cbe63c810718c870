/*
 * Wraps a rewarded ad adapter so that its listener callbacks become events on a shared flow and
 * lifecycle tracking calls. The adapter is built once, at construction, with a listener that
 * records impressions, rewards, clicks and errors, tagging them with the placement and custom data
 * saved by the last show call. A suspending load subscribes to the event flow, starts the
 * adapter's load, and returns the first Load or Error event as a result. Destroy works only once;
 * it cancels the coroutine scope and then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.util.CXResult
import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    override val isTransferable: Boolean = false,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedWrapper {

    override val viewContext: Context? = null

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd get() = currentAd()

    private val scope: CoroutineScope = ThreadUtils.createMainScope("RewardedAdapterWrapper")
    private val logger: CloudXLogger = CXLogger.forAdUnit("RewardedAdapterWrapper", ad.adUnitId)

    /**
     * The flow has no replay, so an event is lost for anyone who is not already collecting it. Up
     * to 64 events can be buffered for slow collectors.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    /**
     * Holds the most recent adapter error and stays null until one arrives.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Set from the adapter's load callback and read by later callbacks. It is volatile so that
     * those reads see the write.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null
    /**
     * Combines the extra info saved at load with the extra info passed to a later callback, so
     * tracking gets both.
     */
    private fun effectiveExtraInfo(showExtraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(showExtraInfo)
    /**
     * These stay null until show sets them. Events fired before show therefore carry whatever the
     * null placement gives.
     */
    private var placement: String? = null
    private var customData: String? = null

    private fun currentAd(): CloudXAd = ad.withPlacement(placement)

    /**
     * If tryEmit returns false, the event is dropped and only logged. Emitting never suspends and
     * never throws.
     */
    private fun emitEvent(event: RewardedWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private val rewardedAdapter = createRewardedAdapter(
        object : CloudXRewardedAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                loadExtraInfo = extraInfo.copyExtraInfo()
                emitEvent(RewardedWrapperEvent.Load(currentAd()))
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Show(currentAd()))
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Impression(currentAd()))
                // One impression callback sends two events, Impression and then RevenuePaid, each
                // with the same ad snapshot.
                emitEvent(RewardedWrapperEvent.RevenuePaid(currentAd()))
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                adLifecycleTracker.trackReward(reward, placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Reward(currentAd(), reward))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Hide(currentAd()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Click(currentAd()))
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                emitEvent(RewardedWrapperEvent.Error(currentAd(), error))
                // The Error event is emitted before this value is updated. A collector that reacts
                // to the event may still read the previous error here.
                _lastErrorEvent.value = error
            }
        }
    )

    private val destroyed = AtomicBoolean(false)
    override val isDestroyed: Boolean get() = destroyed.get()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Subscribe before loading so that a synchronous load/error callback is not missed.
        val d = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // The start mode makes this run at once, up to the point where it suspends inside
            // first. The subscription is then active before the adapter is told to load; because
            // the flow does not replay, a later subscription could miss the event and wait
            // forever.
            event.first {
                it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error
            }
        }

        dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
            rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        // The else branch cannot be reached, since first only returns Load or Error events. If
        // destroy cancels the scope first, await throws a cancellation exception.
        return when (val e = d.await()) {
            is RewardedWrapperEvent.Error -> e.error.toFailure()
            is RewardedWrapperEvent.Load -> e.ad.toSuccess()
            else -> error("Unexpected rewarded load event: $e")
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Both values are stored before the adapter shows, so callbacks fired during the show are
        // tracked with them.
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean {
        return rewardedAdapter.isAdReady()
    }

    override fun destroy() {
        // getAndSet lets exactly one caller get past this check, even when calls overlap.
        if (destroyed.getAndSet(true)) return
        scope.cancel()
        rewardedAdapter.destroy()
    }
}
