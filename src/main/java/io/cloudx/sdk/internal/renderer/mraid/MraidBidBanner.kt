/*
 * load first rejects oversized markup, then subscribes to clicks, creates the MraidManager and
 * loads the HTML in a coroutine. The manager's ready callback reports the banner as loaded and
 * starts viewability tracking. That tracking feeds viewability and exposure back to the manager
 * and fires the impression once. All work runs in one main-thread scope, and destroy cancels it.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * CloudX banner / MREC bid whose markup is MRAID HTML: loads it into [mraidWebView] with the
 * MRAID runtime, drives [MraidManager] in the inline placement, reports the WebView as loaded
 * once the creative is ready, the impression when it is first viewable, and clicks.
 */
internal class MraidBidBanner(
    private val context: Context,
    private val placementType: MraidPlacementType,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val mraidWebView: MraidWebView,
    private val provider: AdvertisingIdProvider,
    private val rendererTelemetry: RendererTelemetry,
    private val externalLinkHandler: ExternalLinkHandler,
) : CloudXAdViewAdapter() {

    /**
     * Every flow collection and the load coroutine are launched here, so cancelling this scope in
     * destroy stops them all together.
     */
    private val scope = ThreadUtils.createMainImmediateScope("MraidBidBanner")
    /**
     * This stays null until load runs; viewability callbacks use a safe call, so they do nothing
     * without a manager.
     */
    private var mraidManager: MraidManager? = null
    /**
     * Guards onMraidReady, so a creative that signals ready more than once is reported loaded only
     * the first time.
     */
    private var loaded = false
    /**
     * Ensures the OMID and adapter impressions fire at most once per banner.
     */
    private var impressionFired = false

    override fun load(params: CloudXAdapterLoadParams) {
        // The check uses the UTF-8 byte length, not the character count, e.g. "é" counts as 2
        // bytes; a true result means rejected, and no WebView work starts.
        if (rendererTelemetry.trackAdmSizeRejection(adm.toByteArray(Charsets.UTF_8).size)) {
            adapterListener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Ad markup empty or too large"))
            return
        }
        // Clicks from the WebView's clickthrough flow are reported here; onMraidOpenUrl reports
        // clicks separately.
        mraidWebView.clickthroughEvent.onEach { adapterListener.onAdClicked() }.launchIn(scope)
        mraidManager = MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = externalLinkHandler,
            listener = managerListener,
            placementType = placementType,
            rendererTelemetry = rendererTelemetry,
        )
        // The advertising id is fetched inside the coroutine; when no info is available, the
        // anonymous id is used and limit-ad-tracking is passed as true.
        scope.launch {
            val adInfo = provider.getAdvertisingId()
            when (val result = mraidWebView.loadHtml(
                adm,
                adInfo?.advertisingId ?: AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID,
                adInfo?.isLimitAdTrackingEnabled ?: true,
            )) {
                is CXResult.Success<*> -> rendererTelemetry.track("renderer_load_success")
                is CXResult.Failure -> {
                    // The failure is recorded in telemetry before the same error goes to the
                    // adapter; on success only telemetry is recorded, because loaded waits for
                    // onMraidReady.
                    emitRendererFailure(rendererTelemetry, result.error, "renderer_load_failed", "initial_load_failure")
                    adapterListener.onAdError(result.error)
                }
            }
        }
    }

    private val managerListener = object : MraidManagerListener {
        override fun onMraidReady() {
            if (loaded) return
            loaded = true
            // The WebView becomes visible only once the creative reports ready.
            mraidWebView.visibility = android.view.View.VISIBLE
            adapterListener.onAdLoaded(mraidWebView)
            // Viewability tracking starts only after the loaded report, so no impression can come
            // before onAdLoaded.
            trackViewability()
        }

        override fun onMraidContentError(errorType: String, url: String, errorInfo: String) = Unit

        override fun onMraidOpenUrl(url: String) {
            adapterListener.onAdClicked()
        }

        override fun onMraidClose() = Unit

        override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) = Unit
    }

    private fun trackViewability() {
        val tracker = mraidWebView.createViewabilityTracker(scope)
        tracker.isViewable().onEach { mraidManager?.updateViewability(it) }.launchIn(scope)
        tracker.exposure.onEach { mraidManager?.updateExposure(it) }.launchIn(scope)
        scope.launch {
            // Suspends until the tracker first emits true; cancelling the scope ends this wait
            // without an impression.
            tracker.isViewable().first { it }
            if (impressionFired) return@launch
            impressionFired = true
            mraidWebView.fireOmidImpression()
            adapterListener.onAdImpression()
        }
    }

    override fun destroy() {
        // Cancelling first stops the flow callbacks before the manager is cleaned up and the
        // WebView destroyed.
        scope.cancel()
        mraidManager?.cleanup()
        mraidWebView.destroy()
    }
}
