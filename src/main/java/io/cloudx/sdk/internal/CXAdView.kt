/*
 * Hosts banner or MREC ads for one ad unit. On construction it launches a main-scope job that
 * waits until the SDK is initialized and checks the ad unit against the config. If the check
 * passes, the job builds a manager that reads placement, custom data and extras through lambdas
 * and adds or removes ad views through this container. load, startAutoRefresh and stopAutoRefresh
 * each join that job first. destroy cancels the scope and drops the manager.
 */
package io.cloudx.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.banner.AdViewManager
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.validateAdViewAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The banner/MREC view [io.cloudx.sdk.CloudX.createBanner] and createMREC return. Once the SDK is
 * initialized it builds the ad view manager for its ad unit; the manager puts each loaded ad
 * into this view.
 */
@SuppressLint("ViewConstructor")
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.AdView,
) : CloudXAdView(context), CXAdViewContainer {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXAdView", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAdView")
    private val visibility = MutableStateFlow(false)
    private val pubBidRequestExtras = PubBidRequestExtras()
    private var placement: String? = null
    private var customData: String? = null
    private var manager: AdViewManager? = null

    /**
     * Listeners set before the manager exists are kept in the field and copied onto it when
     * initJob builds it; later sets go straight through to the manager.
     */
    override var listener: CloudXAdViewListener? = null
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
     * Suspends until the state is Initialized; because a failed initialization returns the state
     * to Uninitialized, this keeps waiting through failures for a later success.
     */
    private val initJob = scope.launch {
        val initialized = CXSdk.instance.initState.first {
            it is InitializationState.Initialized
        } as InitializationState.Initialized
        val ctx = initialized.sdkContext
        when (val result = ctx.config.validateAdViewAdUnit(adUnitId, adType)) {
            is CXResult.Success -> manager = ctx.adViewManagerFactory.createAdViewManager(
                context,
                result.value,
                adType,
                this@CXAdView,
                visibility,
                { placement },
                { customData },
                { pubBidRequestExtras.snapshot() },
            ).also {
                it.listener = listener
                it.revenueListener = revenueListener
            }

            is CXResult.Failure -> {
                logger.e(result.error.formattedMessage)
                // No manager is built for an invalid ad unit, so later load and refresh calls do
                // nothing; the failure is reported only here, once.
                listener?.onAdLoadFailed(adUnitId, result.error)
            }
        }
    }

    /** The ad is laid out at its format's size (dp), centred in this view. */
    override fun onAdd(view: View) {
        // Size goes from dp to pixels: 320 by 50 at density 2.75 gives 880 by 138, with 137.5
        // rounded up. A view that already has a parent is skipped, since addView would throw for
        // it.
        val density = resources.displayMetrics.density
        if (view.parent == null) {
            addView(view, LayoutParams((adType.size.w * density).roundToInt(), (adType.size.h * density).roundToInt(), Gravity.CENTER))
        }
    }

    override fun onRemove(view: View) {
        removeView(view)
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visibility.value = isVisible
    }

    override fun load() {
        scope.launch {
            // Joining initJob queues the call until the manager exists or the check has failed; in
            // the latter case manager stays null and the call is dropped.
            initJob.join()
            manager?.load()
        }
    }

    override fun startAutoRefresh() {
        scope.launch {
            initJob.join()
            manager?.startAutoRefresh()
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            initJob.join()
            manager?.stopAutoRefresh()
        }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun destroy() {
        // Cancelling the scope also drops any queued load or refresh calls still waiting on
        // initJob.
        initJob.cancel()
        scope.cancel()
        manager?.destroy()
        manager = null
        removeAllViews()
    }
}
