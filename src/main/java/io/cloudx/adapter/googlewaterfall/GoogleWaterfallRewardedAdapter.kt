/*
 * Serves a rewarded ad that the preloader already holds instead of requesting one. load has
 * FullscreenServeHelper take the RewardedAd held for the ad unit. show attaches Google's content
 * and paid-event callbacks, then shows the ad and reports the reward from the show callback. The
 * adapter is its own FullscreenEmit, so the helper's events and Google's callbacks reach
 * publicListener through the same overrides, and those drop everything once destroy has cleared
 * the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * CloudX rewarded adapter for the AdMob waterfall path, the rewarded twin of
 * [GoogleWaterfallInterstitialAdapter]; the viewer earns [rewardConfig].
 */
class GoogleWaterfallRewardedAdapter(
    adm: String,
    serverExtras: Bundle,
    private val rewardConfig: CloudXReward,
    private var publicListener: CloudXRewardedAdapterListener?,
    logger: CloudXLogger,
    timeoutMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) : CloudXRewardedAdapter(), FullscreenEmit {

    /**
     * The preloader's object is cast to RewardedAd; anything else counts as no preloaded ad, so
     * load reports no fill.
     */
    private val helper = FullscreenServeHelper<RewardedAd>(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        registryPollForShow = { id -> PreloaderHolder.get()?.pollForShow(id) as? RewardedAd },
        emit = this,
        timeoutMs = timeoutMs,
        lifecycleDispatcher = dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) {
        helper.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.pollForShow()
        if (ad == null) {
            publicListener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded not ready"))
            return
        }
        // Set before show so no event is missed. Google's impression only arms a fallback that
        // emits without a value after timeoutMs (250 ms by default). The paid event, if it comes
        // first, emits once with the value instead.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdClicked() { onClicked() }
            override fun onAdImpression() {
                helper.scheduleFallbackImpression()
            }

            // Dismissal and show failure both release the ad without cancelling a pending
            // fallback, so an impression counted just before dismissal still goes out.
            override fun onAdDismissedFullScreenContent() {
                onHidden()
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
        // Each time Google reports an earned reward, the reward from the constructor is passed on
        // with null data; Google's own reward item is not used.
        ad.show(params.activity) { publicListener?.onUserRewarded(rewardConfig, null) }
    }

    override fun isAdReady(): Boolean = helper.isAdReady()

    /**
     * Unhooks Google's callbacks from the spent ad before the helper forgets it, so a late event
     * can't reach this adapter. The default of true also cancels a pending fallback impression, as
     * on destroy.
     */
    private fun releaseSpentAd(fromDestroy: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(fromDestroy)
    }

    /**
     * Releases first while helper.ad is still set, because helper.destroy clears the ad and
     * cancels the helper's scope.
     */
    override fun destroy() {
        releaseSpentAd(true)
        helper.destroy()
        publicListener = null
    }

    override fun onLoaded() {
        publicListener?.onAdLoaded(Bundle.EMPTY)
    }

    override fun onDisplayed() {
        publicListener?.onAdDisplayed()
    }

    override fun onImpression(impressionData: Bundle?) {
        publicListener?.onAdImpression(impressionData)
    }

    override fun onClicked() {
        publicListener?.onAdClicked()
    }

    override fun onHidden() {
        publicListener?.onAdHidden()
    }

    override fun onError(error: CloudXError) {
        publicListener?.onAdError(error)
    }
}
