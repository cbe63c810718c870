/*
 * Adapts a CloudXRewardedMediator to the SDK's RewardedWrapper contract. load installs a new
 * listener and then asks the mediator to load with an optional floor. The listener's load
 * callbacks complete that pending load, and its later callbacks become wrapper events and tracker
 * calls. show stores placement and custom data first, and the listener reads them whenever it
 * builds lifecycle data. Load, show and display failures are stored in lastErrorEvent and reported
 * to the tracker.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class RewardedMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXRewardedMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker
) : RewardedWrapper {

    private val logger = CXLogger.forAdUnit("RewardedMediatorWrapper", cloudXAdUnitId)

    /**
     * Given to destroyMediatorOnce, and read through destroyed::get by the load, show and
     * readiness helpers.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Ad reported by the mediator on the latest successful load.
     * Used as the base for error events raised when showing fails.
     */
    @Volatile
    private var loadedAd: CloudXAd? = null

    /** Latest placement (for analytics) */
    private var placement: String? = null

    /** Latest custom data (for analytics) */
    private var customData: String? = null

    /**
     * There is no replay, so collectors see only events emitted after they subscribe. The 64 extra
     * slots let tryEmit succeed without suspending while a slow collector lags behind.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<RewardedWrapperEvent> = _event

    /**
     * Holds only the most recent error, because each new failure overwrites it. Nothing in this
     * class sets it back to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Set by onAdLoaded. Its placement and custom data are those stored before that load, so show
     * replaces them with the current values.
     */
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The listener is set before mediator.load so that the load callbacks reach this call's
        // onSuccess and onFailure. A null floor is passed on as a null floor.
        val load: ((CloudXAd) -> Unit, (CloudXError) -> Unit) -> Unit = { onSuccess, onFailure ->
            mediator.setListener(createMediatorListener(onSuccess, onFailure))

            val floorRevenuePerImpressionUsd = params.floorRevenuePerImpressionUsd
            val floor = floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor)

            mediator.load(MediatorParamsFactory.createLoadParams(floor))
        }

        val result = runMediatorLoad(
            destroyed::get,
            { mediator.getLoadThreadRequirement() },
            load
        )

        // A successful load is already reported by onAdLoaded, which emits Load. Only failures are
        // recorded and tracked here.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }

        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // These are stored before showing so that listener callbacks during this show build
        // lifecycle data with these values.
        this.placement = placement
        this.customData = customData

        val show = {
            mediator.show(
                MediatorParamsFactory.createShowParams(activity, placement, customData)
            )
        }

        val result = runMediatorShow(
            destroyed::get,
            { mediator.getShowThreadRequirement() },
            show
        )

        if (result is CXResult.Failure) {
            recordError(result.error)
            // If no ad has loaded, the tracker gets lifecycle data in which only placement and
            // custom data are set.
            adLifecycleTracker.trackDisplayError(
                result.error,
                loadedData?.copy(placement = placement, customData = customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null)
            )
            // The error carries the loaded ad tagged with this placement. If nothing has loaded,
            // it carries a rewarded placeholder for this ad unit instead.
            emitEvent(
                RewardedWrapperEvent.Error(
                    ad = loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.REWARDED,
                        adUnitId = cloudXAdUnitId,
                        placement = placement
                    ),
                    error = result.error
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        return readMediatorReadiness(logger, destroyed::get, mediator::isAdReady)
    }

    override fun destroy() {
        destroyMediatorOnce(destroyed, logger, { mediator.setListener(null) }, mediator::destroy)
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ) = object : CloudXRewardedMediatorListener {
        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            val cloudXAd = adInfo.toCloudXAd(cloudXAdUnitId)
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = cloudXAd

            emitEvent(RewardedWrapperEvent.Load(ad = cloudXAd))
            onSuccess(cloudXAd)
        }

        // Load failures go only to onFailure, and no wrapper event is emitted here.
        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        // Here the error comes from the mediator's own callback, so the tracker and the event use
        // the ad info that the mediator reports.
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle) {
            adLifecycleTracker.trackReward(reward, adInfo.toLifecycleData(placement, customData))
            emitEvent(RewardedWrapperEvent.Reward(adInfo.toCloudXAd(cloudXAdUnitId), reward))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
        }
    }

    private fun recordError(e: CloudXError) {
        _lastErrorEvent.value = e
    }

    private fun emitEvent(event: RewardedWrapperEvent) {
        // With no collectors, tryEmit succeeds and the event is dropped. It returns false only
        // when the buffer is full, and the event is then lost after logging.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event.javaClass.simpleName}")
        }
    }
}
