/*
 * Loads one Vungle native ad and passes its events to the CloudX native listener. load checks that
 * the SDK is initialized and that a placement id is present, then creates a NativeAd, stores it in
 * nativeAd, sets its listener and loads adm. The callbacks capture the listener as it was when
 * load ran, so destroy detaches them by removing the ad's listener. The loaded wrapper checks by
 * identity that nativeAd is still this ad.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

/**
 * CloudX SDK adapter for Vungle native ads: loads a [NativeAd] for the serverExtras' placement from
 * the adm string and hands it on as a [VungleCloudXNativeAd].
 */
class VungleNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Without an initialized SDK the load fails at once with ADAPTER_NOT_INITIALIZED, before
        // serverExtras are read or any ad object exists.
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getVunglePlacementId()
        // A missing or empty placement id fails with an invalid-server-extras error, and no
        // NativeAd is created.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading native ad for Vungle placement: $placementId")

        val ad = NativeAd(context, placementId)
        nativeAd = ad
        // Captured once, so a later change to the listener field, including destroy setting it to
        // null, does not reach these callbacks.
        val adapterListener = listener
        ad.adListener = object : NativeAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Native ad loaded successfully for Vungle placement: $placementId")
                // The second argument carries extras built from the loaded ad by
                // vungleCreativeIdExtras, next to the wrapped ad.
                adapterListener?.onNativeAdLoaded(
                    VungleCloudXNativeAd(ad, MediaView(context), logger) { nativeAd === ad },
                    baseAd.vungleCreativeIdExtras(),
                )
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e("Native ad failed to load for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
                adapterListener?.onAdError(adError.convertToCloudXError())
            }

            override fun onAdImpression(baseAd: BaseAd) {
                adapterListener?.onAdImpression()
            }

            override fun onAdClicked(baseAd: BaseAd) {
                adapterListener?.onAdClicked()
            }
        }
        // The listener is set before load starts, so no early callback can be missed.
        ad.load(adm)
    }

    /**
     * Clearing the ad's listener is what detaches the captured adapter listener, since nulling the
     * field alone would not reach it. A second call finds nativeAd null and only clears listener.
     */
    override fun destroy() {
        nativeAd?.adListener = null
        nativeAd?.unregisterView()
        nativeAd = null
        listener = null
    }
}
