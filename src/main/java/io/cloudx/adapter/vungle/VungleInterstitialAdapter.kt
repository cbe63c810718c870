/*
 * Loads and shows a Vungle interstitial from the adm string and reports its events to a CloudX
 * interstitial listener. load checks that the Vungle SDK is initialized and that the server extras
 * hold a placement ID; if either check fails, it reports an error and stops. Otherwise it creates
 * the ad, attaches a Vungle listener and starts loading from adm. That listener turns load,
 * impression, click, play-failure and end events into CloudX callbacks. show and isAdReady both
 * rely on the ad stored by load and its canPlayAd. destroy detaches the listeners so the adapter
 * stops forwarding events.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * CloudX SDK adapter for Vungle interstitial ads.
 * Loads the ad content from the adm string.
 *
 * @property adapterAdFormat Adapter format identifier (default: "CloudXInterstitialAdapter").
 */
class VungleInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val adapterAdFormat: String = DEFAULT_ADAPTER_AD_FORMAT
) : CloudXInterstitialAdapter() {

    /**
     * Set only by load and cleared by destroy; null means nothing has been loaded, or the adapter
     * was destroyed.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Loads an interstitial ad using the adm string for Vungle.
     * The placement ID is extracted from server extras, but the ad content is loaded via adm.
     * @param params Adapter load parameters.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Check if SDK is initialized
        if (!VungleAds.isInitialized()) {
            // Without an initialized SDK no ad is created, and the listener gets
            // ADAPTER_NOT_INITIALIZED instead of a load result.
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Vungle SDK not initialized"
                )
            )
            return
        }

        // The placement ID only names the Vungle ad object; the creative itself comes from adm.
        val placementId = serverExtras.getVunglePlacementId()

        // Validate placement ID (still needed for InterstitialAd constructor)
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading interstitial ad for Vungle placement: $placementId")

        // The ad is stored and its listener attached before load starts, so load callbacks find
        // both in place.
        val ad = InterstitialAd(context, placementId, AdConfig())
        interstitialAd = ad
        // The Vungle listener keeps its own copy of the listener reference taken now; destroy
        // stops its events by clearing adListener on the ad.
        ad.adListener = createAdListener(placementId, listener)
        ad.adapterAdFormat = adapterAdFormat
        // Ad content is loaded from the adm string
        ad.load(adm)
    }

    /**
     * Shows the loaded interstitial ad.
     */
    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Attempting to show interstitial ad for Vungle placement: $placementId")

        val ad = interstitialAd
        // A missing ad and an ad that cannot play both fall through to the ADAPTER_AD_NOT_READY
        // error below.
        if (ad != null && ad.canPlayAd()) {
            logger.d("Showing interstitial ad for Vungle placement: $placementId")
            // The application context is passed to play rather than the context this adapter was
            // built with.
            ad.play(context.applicationContext)
            return
        }

        logger.w("Interstitial ad not ready to show for Vungle placement: $placementId")
        listener?.onAdError(
            CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                "Interstitial ad is not loaded or ready to play"
            )
        )
    }

    /**
     * Returns whether the ad is ready to be shown.
     */
    override fun isAdReady(): Boolean {
        // Comparing with true turns a missing ad into false instead of null.
        return interstitialAd?.canPlayAd() == true
    }

    /**
     * Destroys the ad and releases resources.
     */
    override fun destroy() {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Destroying interstitial ad for Vungle placement: $placementId")
        // The Vungle listener is detached before the ad reference is dropped; this adapter holds
        // no other handle to the ad.
        interstitialAd?.adListener = null
        interstitialAd = null
        // After this, load and show still run, but errors they report go nowhere because listener
        // is null.
        listener = null
    }

    private fun createAdListener(
        vunglePlacementId: String,
        adapterListener: CloudXInterstitialAdapterListener?
    ): InterstitialAdListener {
        return object : InterstitialAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Interstitial ad loaded successfully for Vungle placement: $vunglePlacementId")
                // Loaded extras carry the creative ID taken from the Vungle ad.
                adapterListener?.onAdLoaded(baseAd.vungleCreativeIdExtras())
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e("Interstitial ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                adapterListener?.onAdError(adError.convertToCloudXError())
            }

            /**
             * Playback start is only logged; the CloudX displayed callback waits for the
             * impression.
             */
            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Interstitial ad started for Vungle placement: $vunglePlacementId")
            }

            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Interstitial ad impression logged for Vungle placement: $vunglePlacementId")
                // Vungle's impression event drives both callbacks, displayed first and impression
                // second.
                adapterListener?.onAdDisplayed()
                adapterListener?.onAdImpression()
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e("Interstitial ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                // isPlayError marks this as a play failure, distinct from the load failure path
                // above.
                adapterListener?.onAdError(adError.convertToCloudXError(isPlayError = true))
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Interstitial ad clicked for Vungle placement: $vunglePlacementId")
                adapterListener?.onAdClicked()
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Interstitial ad left application for Vungle placement: $vunglePlacementId")
                // Not forwarded to the listener
            }

            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Interstitial ad hidden for Vungle placement: $vunglePlacementId")
                // Vungle's end of playback is reported as the ad being hidden.
                adapterListener?.onAdHidden()
            }
        }
    }

    private companion object {
        /**
         * Used when no adapterAdFormat is passed and copied onto every ad created by load.
         */
        const val DEFAULT_ADAPTER_AD_FORMAT = "CloudXInterstitialAdapter"
    }
}
