package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle
import io.cloudx.adapter.googlewaterfall.prefetch.GwNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * CloudX native adapter for the AdMob waterfall path: load takes the native ad the prefetch worker
 * holds for the serverExtras' ad unit and passes on its impression and clicks.
 */
class GoogleWaterfallNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private var publicListener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    private var taken: GwNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val adUnitId = serverExtras.getAdUnitId()
        if (adUnitId == null) {
            publicListener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("ad_unit_id missing"))
            return
        }
        val gw = WorkerHolder.get()?.acquireForLoad(adUnitId, GwNativeAd::class.java)
        if (gw == null) {
            logger.d("[$adUnitId] no prefetched Google native ad")
            publicListener?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No prefetched native ad for $adUnitId"))
            return
        }
        taken = gw
        gw.onImpression = { publicListener?.onAdImpression() }
        gw.onClick = { publicListener?.onAdClicked() }
        publicListener?.onNativeAdLoaded(GoogleWaterfallCloudXNativeAd(gw.ad, logger))
    }

    override fun destroy() {
        taken?.let { gw ->
            gw.onImpression = null
            gw.onClick = null
            // The loader that produced the ad destroys it; without one the ad is destroyed here.
            gw.owner?.destroy() ?: gw.ad.destroy()
        }
        taken = null
        publicListener = null
    }
}
