/*
 * A rewarded ad handle that can be created before the SDK is ready. At construction it launches a
 * coroutine on a main-thread scope that waits for the SDK to report initialization. It then
 * validates the ad unit against the config and either builds the rewarded manager that does the
 * real work or records a validation error. load, show and isAdReady delegate to that manager once
 * it exists; until then, load fails fast when the SDK is uninitialized or is queued through
 * resolveQueuedLoad until the init job settles. Listeners are mirrored onto the manager, and
 * destroy cancels the scope and releases the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXRewardedAd(
    private val adUnitId: String
) : CloudXRewardedAd {

    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            // Forwards listeners set after the manager exists; listeners set earlier are copied
            // onto it when it is created.
            rewardedManager?.listener = value
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            rewardedManager?.revenueListener = value
        }

    /**
     * Volatile so the isDone check in a queued load, run in a coroutine, sees a destroy() call
     * made on another thread.
     */
    @Volatile
    private var isDestroyed = false
    private var adUnitError: CloudXError? = null
    private var rewardedManager: CloudXRewardedAd? = null
    private val logger: CloudXLogger = CXLogger.forAdUnit("CXRewardedAd", adUnitId)

    private val scope = ThreadUtils.createMainScope(tag = "CXRewardedAd")
    private val pubBidRequestExtras = PubBidRequestExtras()

    /**
     * Starts at construction, so waiting for initialization begins before any load call. The cast
     * cannot fail because first only returns an element that matches the predicate.
     */
    private val initJob = scope.launch {
        // Wait until the SDK reports it is initialized.
        val initialized = CXSdk.instance.initState.first {
            it is InitializationState.Initialized
        } as InitializationState.Initialized
        val ctx = initialized.sdkContext
        when (val result = ctx.config.validateRewardedAdUnit(adUnitId)) {
            is CXResult.Success -> {
                rewardedManager = ctx.rewardedManagerFactory.createRewardedManager(
                    result.value,
                    { pubBidRequestExtras.snapshot() }
                ).also {
                    it.listener = listener
                    it.revenueListener = revenueListener
                }
            }

            is CXResult.Failure -> {
                // Once set, this error makes every later load and show fail at once with the same
                // error.
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    override fun isAdReady(): Boolean {
        return rewardedManager?.isAdReady() ?: false
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // A validation failure is reported from a launched coroutine rather than synchronously, so
        // the callback never runs inside load() itself.
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        val inst = rewardedManager
        if (inst != null) {
            inst.load()
            return
        }

        // rewardedManager is null: either Uninitialized (fail fast) or queued during init.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val e = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(e.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, e) }
            return
        }

        // Reached while initialization is in progress. The manager and the error are passed as
        // providers because initJob assigns them later. onNoResult covers initialization finishing
        // with neither set.
        scope.launch {
            resolveQueuedLoad(flow = CXSdk.instance.initState, job = initJob,
                resultProvider = { rewardedManager },
                errorProvider = { adUnitError },
                isDone = { isDestroyed },
                onSuccess = { inst -> inst.load() },
                onFailure = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onNoResult = {
                    val e = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        message = "RewardedManager unavailable after initialization"
                    )
                    logger.e(e.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, e)
                },
                logger = logger
            )
        }
    }

    override fun show(activity: Activity, placement: String?, extra: String?) {
        logger.i("show(activity)")
        val format = CloudXAdFormat.REWARDED
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(format, adUnitId, placement),
                    error
                )
            }
            return
        }

        rewardedManager?.show(activity, placement, extra) ?: run {
            // Without a manager, a display failure is reported only while the SDK is not yet
            // Initialized.
            if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
                val e = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
                logger.e(e.formattedMessage)
                scope.launch {
                    listener?.onAdDisplayFailed(
                        UnloadedErrorCloudXAd(format, adUnitId, placement),
                        e
                    )
                }
            }
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return

        // Set before the cancellation so that a queued load checking isDone stops instead of
        // loading.
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        // Going through the setters also clears the listeners on the manager before it is
        // destroyed.
        listener = null
        revenueListener = null
        rewardedManager?.destroy()
        rewardedManager = null
    }
}
