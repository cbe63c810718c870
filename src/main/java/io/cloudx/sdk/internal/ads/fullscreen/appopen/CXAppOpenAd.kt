/*
 * Puts an app-open ad unit behind the public CloudXAppOpenAd interface and hands the real work to
 * an AppOpenManager that exists only after SDK initialization. On construction, a coroutine on a
 * main scope waits for the Initialized state and validates the ad unit. It then either builds the
 * manager or stores a validation error. load and show forward to the manager when it exists and
 * otherwise report the stored or a state-based error; only load queues until initialization
 * settles. destroy cancels pending work and releases the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAppOpenAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXAppOpenAd(
    private val adUnitId: String,
) : CloudXAppOpenAd {

    private val logger = CXLogger.forAdUnit("CXAppOpenAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAppOpenAd")
    /**
     * Passed to the manager as a reference to its snapshot function rather than as a snapshot
     * value.
     */
    private val pubBidRequestExtras: PubBidRequestExtras = PubBidRequestExtras()

    // Create eagerly; pick up a later-set listener in the setters below.
    private val initJob: Job = scope.launch {
        // The cast holds because first only returns an element that matches the predicate.
        val initState = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        val sdkCtx = initState.sdkContext
        when (val result = sdkCtx.config.validateAppOpenAdUnit(adUnitId)) {
            is CXResult.Success -> {
                appOpenManager = sdkCtx.appOpenManagerFactory
                    .createAppOpenManager(result.value, pubBidRequestExtras::snapshot)
                    .apply {
                        // Copies listeners set before the manager existed, since until then the
                        // setters below only store them in the field.
                        this.listener = this@CXAppOpenAd.listener
                        this.revenueListener = this@CXAppOpenAd.revenueListener
                    }
            }
            is CXResult.Failure -> {
                val error = result.error
                // Once this is stored, every later load and show fails at once with this error.
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    /**
     * Read by the guards in load, show and destroy and by the queued load's isDone check.
     */
    @Volatile
    private var isDestroyed = false

    private var appOpenManager: AppOpenManager? = null
    private var adUnitError: CloudXError? = null

    override var listener: CloudXAppOpenListener? = null
        set(value) {field = value; appOpenManager?.listener = value}
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {field = value; appOpenManager?.revenueListener = value}

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun isAdReady(): Boolean = appOpenManager?.isAdReady() == true

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // A validation error wins over every other path, and the callback is posted to the scope
        // rather than called inline.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        appOpenManager?.let { it.load(); return }

        // Only Uninitialized fails fast; any other not-yet-initialized state falls through to the
        // queued load below.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        // Wait for initialization to finish, then load or report the failure.
        scope.launch {
            // appOpenManager, adUnitError and isDestroyed are passed as lambdas, so they are read
            // when the callbacks run rather than now; onNoResult covers the case where neither a
            // manager nor an error was produced.
            resolveQueuedLoad(
                flow = CXSdk.instance.initState,
                job = initJob,
                resultProvider = { appOpenManager },
                errorProvider = { adUnitError },
                isDone = { isDestroyed },
                onSuccess = { it.load() },
                onFailure = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onNoResult = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "AppOpenManager unavailable after initialization"
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger
            )
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val format = CloudXAdFormat.APP_OPEN
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.let { domainError ->
            scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(format, adUnitId, placement), domainError) }
            return
        }

        appOpenManager?.let { it.show(activity, placement, customData); return }

        // show never queues: any state other than Initialized gives NOT_INITIALIZED, while
        // Initialized with no manager yet (the init coroutine has not assigned it) gives
        // AD_NOT_READY.
        val domainError = if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
            CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        } else {
            CloudXErrorCode.AD_NOT_READY.toCloudXError()
        }
        logger.e(domainError.formattedMessage)
        scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(format, adUnitId, placement), domainError) }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before anything is torn down, so any later call is rejected by guardDestroyed.
        isDestroyed = true
        initJob.cancel()

        scope.cancel()

        // These assignments go through the setters, so the manager's listeners are cleared before
        // its destroy is called.
        listener = null
        revenueListener = null

        appOpenManager?.destroy()
        appOpenManager = null
    }
}
