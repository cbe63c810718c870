/*
 * The publisher-facing interstitial handle for one ad unit. A main-scope job waits for SDK
 * initialization and validates the ad unit. It then either builds the interstitial manager, with
 * extras passed as a snapshot lambda, or records the validation error. load defers to
 * resolveQueuedLoad with the init state, that job and lambdas reading manager, error and destroyed
 * flag, while show acts only on what exists at call time. After destroy, load, show and destroy
 * return early.
 */
package io.cloudx.sdk.internal

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The interstitial handle [io.cloudx.sdk.CloudX.createInterstitial] returns: it waits for the SDK
 * to be initialized, then delegates to the interstitial manager for its ad unit.
 */
internal class CXInterstitialAd(
    private val adUnitId: String,
) : CloudXInterstitialAd {

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            manager?.listener = value
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            manager?.revenueListener = value
        }

    /**
     * Volatile because load, show and destroy read it at their start, outside the scope; once set
     * to true it is never reset.
     */
    @Volatile
    private var isDestroyed = false
    /**
     * Set only when validation fails; show and the queued load report it instead of
     * NOT_INITIALIZED.
     */
    private var adUnitError: CloudXError? = null
    private var manager: CloudXInterstitialAd? = null
    private val logger: CloudXLogger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXInterstitialAd")
    private val pubBidRequestExtras = PubBidRequestExtras()

    private val initJob = scope.launch {
        val initialized = CXSdk.instance.initState.first {
            it is InitializationState.Initialized
        } as InitializationState.Initialized
        val ctx = initialized.sdkContext
        when (val result = ctx.config.validateInterstitialAdUnit(adUnitId)) {
            is CXResult.Success -> {
                manager = ctx.interstitialManagerFactory.createInterstitialManager(
                    result.value,
                    { pubBidRequestExtras.snapshot() },
                ).also {
                    it.listener = listener
                    it.revenueListener = revenueListener
                }
            }

            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    /**
     * False until the manager exists, so before initialization, after a failed validation and
     * after destroy.
     */
    override fun isAdReady(): Boolean = manager?.isAdReady() ?: false

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    /** A load made while the SDK is still initializing runs once initialization has ended. */
    override fun load() {
        logger.i("load()")
        if (isDestroyed) return
        scope.launch {
            // The lambdas are evaluated when the helper runs, not now, so a manager or error set
            // by initJob in the meantime is seen.
            resolveQueuedLoad(
                CXSdk.instance.initState, initJob, { manager }, { adUnitError }, { isDestroyed },
                onSuccess = { it.load() },
                onFailure = { listener?.onAdLoadFailed(adUnitId, it) },
                onNoResult = { listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.NOT_INITIALIZED.toCloudXError()) },
                logger = logger,
            )
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        if (isDestroyed) return
        // show does not wait for initJob: without a manager at call time it fails at once.
        val inst = manager
        if (inst != null) {
            inst.show(activity, placement, customData)
            return
        }
        val error = adUnitError ?: CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(error.formattedMessage)
        // The failure callback is posted on the scope rather than called inline; the ad passed is
        // an UnloadedErrorCloudXAd built from the format, ad unit id and placement.
        scope.launch {
            listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, adUnitId, placement), error)
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (isDestroyed) return
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        // Clearing the listeners through their setters also clears them on the manager before it
        // is destroyed.
        listener = null
        revenueListener = null
        manager?.destroy()
        manager = null
    }
}
