/*
 * Loads one Meta native ad for a bid and reports load, error, click and impression events to the
 * CloudX native listener. load reads the placement id, builds a NativeAd, stores it in nativeAd
 * and starts a bid load with adm. The callbacks read the listener field when they fire, so once
 * destroy clears it, late events are dropped. The loaded ad is wrapped with a check that stays
 * true only while nativeAd is still this same ad.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

/**
 * CloudX SDK adapter for Meta native ads: loads a [NativeAd] for the serverExtras' placement from the
 * bid in adm and hands it on as a [MetaCloudXNativeAd].
 */
internal class MetaNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * Holds the ad most recently started by load. destroy releases it and sets it to null, which
     * turns the wrapper's liveness check false.
     */
    private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getString("placement_id")
        // A missing or empty placement_id fails at once with an invalid-server-extras error, and
        // no NativeAd is created.
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }
        val ad = NativeAd(context, placementId)
        nativeAd = ad
        ad.loadAd(ad.buildLoadAdConfig().withBid(adm).withAdListener(object : NativeAdListener {
            override fun onAdLoaded(loaded: Ad) {
                logger.d("Meta native ad loaded for placement: $placementId")
                // The lambda compares by identity, so it returns false for this ad after destroy
                // or after a later load replaces nativeAd.
                listener?.onNativeAdLoaded(
                    MetaCloudXNativeAd(ad, MediaView(context), AdOptionsView(context), logger) { nativeAd === ad }
                )
            }

            override fun onError(failed: Ad, adError: AdError) {
                logger.e("Meta native ad failed: ${adError.errorMessage} (${adError.errorCode})")
                // Only Meta's no-fill code maps to ADAPTER_NO_FILL; every other code becomes
                // ADAPTER_INTERNAL_ERROR, with the raw code and message kept in the text.
                val code = if (adError.errorCode == AdError.NO_FILL_ERROR_CODE) {
                    CloudXErrorCode.ADAPTER_NO_FILL
                } else {
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                }
                listener?.onAdError(code.toCloudXError("[Meta] code=${adError.errorCode}, message=${adError.errorMessage}"))
            }

            override fun onAdClicked(clicked: Ad) {
                listener?.onAdClicked()
            }

            override fun onLoggingImpression(shown: Ad) {
                listener?.onAdImpression()
            }

            // Media download has no CloudX counterpart and is ignored.
            override fun onMediaDownloaded(downloaded: Ad) = Unit
        }).build())
    }

    /**
     * A second call finds nativeAd null and only clears the listener again.
     */
    override fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }
}
