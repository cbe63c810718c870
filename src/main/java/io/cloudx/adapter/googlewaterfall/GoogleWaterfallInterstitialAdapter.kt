/*
 * Adapts an AdMob interstitial to the CloudX interstitial contract. Loading, readiness and release
 * go through a FullscreenServeHelper, which reports back through this class's FullscreenEmit
 * methods, and each of those forwards to the listener while it is set. show polls the helper for a
 * loaded ad, attaches AdMob's content and paid-event callbacks, then displays it. Dismissal or a
 * show failure releases the spent ad. destroy releases the ad, tears down the helper and clears
 * the listener, so any later emit call does nothing.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * CloudX interstitial adapter for the AdMob waterfall path.
 * Delegates loading, polling and release of the ad to [FullscreenServeHelper].
 * Google-specific content callbacks and full-screen lifecycle remain here.
 */
class GoogleWaterfallInterstitialAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    timeoutMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) : CloudXInterstitialAdapter(), FullscreenEmit {

    /**
     * The poll looks the ad up by id in PreloaderHolder and yields null when there is no holder or
     * the result is not an InterstitialAd.
     */
    private val helper = FullscreenServeHelper<InterstitialAd>(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        registryPollForShow = { id -> PreloaderHolder.get()?.pollForShow(id) as? InterstitialAd },
        emit = this,
        timeoutMs = timeoutMs,
        lifecycleDispatcher = dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) {
        helper.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.pollForShow()
        // A null poll result means nothing is ready, so the error is reported and show stops
        // before touching AdMob.
        if (ad == null) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial not ready"))
            return
        }
        // Callbacks are attached before ad.show so that no display, click or dismissal event is
        // missed.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdClicked() { onClicked() }
            override fun onAdImpression() {
                // This callback does not call onImpression itself; impression reporting is handed
                // to the helper.
                helper.scheduleFallbackImpression()
            }

            override fun onAdDismissedFullScreenContent() {
                onHidden()
                // Passing false marks a release caused by the ad's own lifecycle, as opposed to
                // destroy, which passes true.
                releaseSpentAd(false)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("show failed: ${error.message}"))
                releaseSpentAd(false)
            }
        }
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            helper.onImpressionPaid(adValue)
        }
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean {
        return helper.isAdReady()
    }

    /**
     * Clears the ad's callbacks and releases the spent interstitial through the helper.
     */
    private fun releaseSpentAd(fromDestroy: Boolean = true) {
        // Callbacks are cleared while helper.ad still refers to the ad, before the helper releases
        // it.
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(fromDestroy)
    }

    override fun destroy() {
        releaseSpentAd(true)
        helper.destroy()
        listener = null
    }

    override fun onLoaded() {
        // Load success carries no extra data, so an empty Bundle is sent.
        listener?.onAdLoaded(Bundle.EMPTY)
    }

    override fun onDisplayed() {
        listener?.onAdDisplayed()
    }

    override fun onImpression(impressionData: Bundle?) {
        listener?.onAdImpression(impressionData)
    }

    override fun onClicked() {
        listener?.onAdClicked()
    }

    override fun onHidden() {
        listener?.onAdHidden()
    }

    override fun onError(error: CloudXError) {
        listener?.onAdError(error)
    }

    // ---- Test-only surface -------------------------------------------------

    @VisibleForTesting
    internal fun setAdForTest(value: InterstitialAd) {
        helper.setAdForTest(value)
    }
}
