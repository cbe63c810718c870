/*
 * Adapts a CloudXAppOpenMediator to the AppOpenWrapper contract. Load and show pass the mediator's
 * calls to the shared runMediatorLoad and runMediatorShow helpers, along with a destroyed check
 * and the mediator's thread requirement. A listener installed on each load turns mediator
 * callbacks into AppOpenWrapperEvent values on a buffered shared flow and stores the latest error
 * in a state flow. The ad from the last successful load is cached so a failed show can still
 * report an ad. After destroy, the listener is cleared and every helper sees the destroyed flag.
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
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wrapper for mediator-based app open ads.
 */
internal class AppOpenMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediator: CloudXAppOpenMediator,
) : AppOpenWrapper {

    private val logger = CXLogger.forAdUnit("AppOpenMediatorWrapper", cloudXAdUnitId)
    /**
     * Load, show and readiness read this flag only through destroyed::get. Only
     * destroyMediatorOnce receives the AtomicBoolean itself.
     */
    private val destroyed = AtomicBoolean(false)

    // Cache the loaded ad for use when show fails but we don't have an ad context
    @Volatile
    private var loadedAd: CloudXAd? = null

    /**
     * With extraBufferCapacity 64, tryEmit succeeds without suspending until 64 events are waiting
     * on slow collectors. After that, emitEvent logs instead of blocking. With no collectors and
     * no replay, events are simply dropped.
     */
    private val _event =
        MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<AppOpenWrapperEvent> = _event

    /**
     * Holds only the most recent error from a load failure, display failure or show failure, and
     * starts as null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Each load installs a fresh listener bound to this call's onSuccess and onError. It is
        // set before mediator.load so that callbacks fired during the load reach it.
        return runMediatorLoad(
            isDestroyed = destroyed::get,
            requirementProvider = { mediator.getLoadThreadRequirement() },
            start = { onSuccess, onError ->
                mediator.setListener(createMediatorListener(onSuccess, onError))
                val floor = params.floorRevenuePerImpressionUsd?.let {
                    // A floor is built only when the params carry one; otherwise createLoadParams
                    // receives null.
                    CloudXMediatorFloor(it)
                }
                mediator.load(MediatorParamsFactory.createLoadParams(floor))
            },
        )
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        val result = runMediatorShow(
            isDestroyed = destroyed::get,
            requirementProvider = { mediator.getShowThreadRequirement() },
            show = { mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData)) }
        )

        // Only failures reported by the helper are handled here. A successful display is reported
        // later through the listener's onAdDisplayed.
        if (result is CXResult.Failure) {
            recordError(result.error)
            // Use cached loaded ad if available, otherwise create UnloadedErrorCloudXAd
            val ad = loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(
                adFormat = CloudXAdFormat.APP_OPEN,
                adUnitId = cloudXAdUnitId,
                placement = placement
            )
            // The event carries the cached ad with this placement applied. If no load has
            // succeeded, it carries an UnloadedErrorCloudXAd for the APP_OPEN format.
            emitEvent(AppOpenWrapperEvent.Error(ad, result.error))
        }
    }

    override fun isAdReady(): Boolean {
        return readMediatorReadiness(
            logger = logger,
            isDestroyed = destroyed::get,
            isReady = mediator::isAdReady
        )
    }

    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.setListener(null) },
            destroy = mediator::destroy
        )
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onError: (CloudXError) -> Unit
    ) = object : CloudXAppOpenMediatorListener {

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            val ad = adInfo.toCloudXAd(cloudXAdUnitId)
            // Cached before emitting so that a later failed show can reuse this ad.
            loadedAd = ad
            emitEvent(AppOpenWrapperEvent.Load(ad))
            onSuccess(ad)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            // Unlike a display failure, a load failure emits no Error event; it is reported only
            // through onError and lastErrorEvent.
            recordError(error)
            onError(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdDisplayFailed(
            adInfo: CloudXMediatorAdInfo,
            error: CloudXError,
            extras: Bundle
        ) {
            recordError(error)
            emitEvent(AppOpenWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId), error))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId)))
        }
    }

    private fun recordError(e: CloudXError) {
        _lastErrorEvent.value = e
    }

    private fun emitEvent(event: AppOpenWrapperEvent) {
        // tryEmit never suspends, so mediator callbacks return at once on whatever thread calls
        // them. A false result means the buffer was full.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.simpleName}")
        }
    }

}
