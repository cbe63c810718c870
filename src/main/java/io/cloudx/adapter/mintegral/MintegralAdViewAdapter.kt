/*
 * Loads a Mintegral banner from a bid token (adm) and passes its lifecycle events to a CloudX
 * listener. load checks SDK readiness, then the placement ID, ad unit ID and adm; the first
 * failure is reported through onAdError and load stops. Otherwise load builds an MBBannerView,
 * stores it in bannerView and starts loadFromBid. The inner callback class reads the shared
 * bannerView and listener fields to forward SDK events. destroy releases the view and clears both
 * fields, so any later callbacks reach no one.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

class MintegralAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Set by load and read by the callback class; it is null before load and after destroy, so
     * view-dependent forwarding does nothing then.
     */
    private var bannerView: MBBannerView? = null

    /**
     * The checks run in a fixed order: SDK readiness, placement ID, ad unit ID, then adm. Each
     * failure logs, reports exactly one error and returns before any view is created.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        logger.d("Loading banner ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // Create banner size based on CloudX ad view size (Mintegral banner size types)
        val bannerSize = when (adViewSize) {
            // Only standard and MREC get their own type codes. Every other size uses the fallback
            // code, and all of them pass the CloudX width and height unchanged.
            CloudXAdViewSize.standard -> BannerSize(4, adViewSize.w, adViewSize.h)
            CloudXAdViewSize.MREC -> BannerSize(2, adViewSize.w, adViewSize.h)
            else -> BannerSize(5, adViewSize.w, adViewSize.h)
        }

        // Initialize Mintegral banner view
        val view = MBBannerView(context)
        // Assigned before init and loadFromBid so that onLoadSuccessed, which reads bannerView,
        // finds the view once loading completes.
        bannerView = view
        view.apply {
            // Initialize the banner view with placement and unit IDs
            init(bannerSize, placementId, adUnitId)
            
            // Disable auto-refresh
            setRefreshTime(0)
            
            // Hide the close button
            setAllowShowCloseBtn(false)
            
            // Receives the already-validated, non-empty placementId, which it uses only in log
            // lines.
            setBannerAdListener(MintegralBannerAdListener(placementId))
            
            logger.d("Starting to load banner ad from bid for Mintegral placement: $placementId")
            
            // Load ad with the provided bid token (adm)
            loadFromBid(adm)
        }
    }

    /**
     * The placement ID is read here only for logging. Because of the safe call, a second destroy
     * just logs again.
     */
    override fun destroy() {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying banner ad for Mintegral placement: $placementId")
        
        // Release banner view resources
        bannerView?.release()
        // Clearing these fields turns any SDK callbacks that arrive after release into no-ops.
        bannerView = null
        listener = null
    }

    /**
     * An inner class, so it shares the adapter's bannerView and listener. Every forward uses a
     * safe call, so it keeps working after destroy.
     */
    private inner class MintegralBannerAdListener(private val placementId: String) : BannerAdListener {
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            // The creative ID comes from the view, not from ids. If bannerView is null, onAdLoaded
            // is not sent at all.
            val creativeId = bannerView?.creativeIdWithUnitId
            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            
            bannerView?.let { view ->
                listener?.onAdLoaded(
                    view,
                    mintegralCreativeIdExtras(creativeId)
                )
            }
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMsg")
            listener?.onAdError(errorMsg.toMintegralError())
        }

        /**
         * Each SDK impression produces both onAdDisplayed and onAdImpression, in that order.
         */
        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * Not forwarded. Leaving the app, and opening or closing full screen below, only produce
         * log lines.
         */
        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
            // User is leaving the app
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
            // Banner ad is now showing in fullscreen
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
            // Banner ad is closing fullscreen
        }

        /**
         * load hides the close button, but if the SDK still reports a close, it is forwarded as
         * onAdHidden.
         */
        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
