/*
 * Adapts a mediation adapter to the InterstitialWrapper contract. load installs a listener and
 * asks the mediator to load with an optional floor, show passes the activity, placement and custom
 * data on, and the listener turns each mediator callback into a wrapper event on a shared flow
 * that does not replay. Load and display failures are stored in lastErrorEvent and reported to the
 * lifecycle tracker. The placement and custom data stored by show are read later by the listener
 * callbacks, and the ad captured in onAdLoaded backs the error event when show fails. One atomic
 * flag is shared by load, show, isAdReady and destroy.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * InterstitialWrapper implementation that delegates to SDK adapter mediators.
 */
internal class InterstitialMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXInterstitialMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : InterstitialWrapper {

    private val logger: CloudXLogger = CXLogger.forAdUnit("InterstitialMediatorWrapper", cloudXAdUnitId)
    /**
     * load, show and isAdReady receive this flag's getter as their destroyed check, and destroy
     * hands the flag itself to destroyMediatorOnce.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * show writes this before calling the mediator, so impression, click and display-failure
     * callbacks tag tracker data with the latest placement; it stays null until the first show.
     */
    private var placement: String? = null
    private var customData: String? = null

    // Single event stream without replay, buffered so tryEmit doesn't drop events
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    /**
     * replay is zero, so a subscriber sees only events emitted after it starts collecting.
     */
    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    /**
     * Volatile because the listener writes it and show reads it, possibly on different threads;
     * only onAdLoaded sets it.
     */
    @Volatile
    private var loadedAd: CloudXAd? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    /**
     * Holds only the most recent load or display error; nothing in this class clears it.
     */
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    private fun recordError(e: CloudXError) {
        _lastErrorEvent.value = e
    }

    /**
     * The block given to runMediatorLoad sets a fresh listener whose onAdLoaded and onAdLoadFailed
     * call the supplied onSuccess and onFailure, then starts the mediator load.
     */
    override suspend fun load(adSystemLoadParams: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            destroyed::get,
            { mediator.getLoadThreadRequirement() }
        ) { onSuccess, onFailure ->
            mediator.setListener(createMediatorListener(onSuccess, onFailure))

            // A null floor stays null; otherwise the value is converted to Double for
            // CloudXMediatorFloor.
            val floor = adSystemLoadParams.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it.toDouble()) }
            val mediatorLoadParams = MediatorParamsFactory.createLoadParams(floor)
            mediator.load(mediatorLoadParams)
        }

        // Only failures are tracked here, because onAdLoaded already emits the Load event on
        // success.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }

        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this@InterstitialMediatorWrapper.placement = placement
        this@InterstitialMediatorWrapper.customData = customData

        val result = runMediatorShow(
            destroyed::get,
            { mediator.getShowThreadRequirement() }
        ) {
            val mediatorShowParams = MediatorParamsFactory.createShowParams(activity, placement, customData)
            mediator.show(mediatorShowParams)
        }

        if (result is CXResult.Failure) {
            recordError(result.error)
            val error = result.error
            // The copy keeps the network, creative and revenue from the loaded ad but swaps in
            // this call's placement and customData, which may differ from those seen at load time.
            val data = loadedData?.copy(
                placement = placement,
                customData = customData
            ) ?: MediatorAdLifecycleData(placement, customData, null, null, null, null)
            adLifecycleTracker.trackDisplayError(error, data)
            // With no loaded ad, UnloadedErrorCloudXAd still gives subscribers an interstitial ad
            // for this unit and placement.
            val errorAd =
                loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, cloudXAdUnitId, placement)
            emitEvent(InterstitialWrapperEvent.Error(errorAd, result.error))
        }
    }

    override fun isAdReady(): Boolean {
        return readMediatorReadiness(
            logger,
            destroyed::get,
            mediator::isAdReady
        )
    }

    /**
     * The flag, a step that clears the mediator listener and the mediator's destroy are passed
     * together to destroyMediatorOnce.
     */
    override fun destroy() {
        destroyMediatorOnce(
            destroyed,
            logger,
            { mediator.setListener(null) },
            mediator::destroy
        )
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXInterstitialMediatorListener {
        return object : CloudXInterstitialMediatorListener {

            override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                // loadedData and loadedAd are set before the Load event and onSuccess, so a show
                // that follows can already use them.
                loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
                loadedAd = ad
                emitEvent(InterstitialWrapperEvent.Load(ad))
                onSuccess(ad)
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                onFailure(error)
            }

            override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                emitEvent(InterstitialWrapperEvent.Show(ad))
            }

            /**
             * Mirrors the failure branch in show, but takes tracker data and the ad from the
             * mediator's adInfo.
             */
            override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
                recordError(error)
                adLifecycleTracker.trackDisplayError(
                    error,
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                emitEvent(InterstitialWrapperEvent.Error(ad, error))
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackImpression(
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                emitEvent(InterstitialWrapperEvent.Impression(ad))
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                emitEvent(InterstitialWrapperEvent.Click(ad))
            }

            override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                emitEvent(InterstitialWrapperEvent.Hide(ad))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId)
                emitEvent(InterstitialWrapperEvent.RevenuePaid(ad))
            }
        }
    }

    /**
     * When nothing is collecting, tryEmit succeeds and the event is simply dropped. It returns
     * false only when a slow collector leaves the 64-slot buffer full, and then the event is lost
     * and logged.
     */
    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
