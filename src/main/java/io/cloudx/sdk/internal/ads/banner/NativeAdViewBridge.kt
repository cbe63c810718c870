/*
 * Lets a native ad adapter fill a banner slot. load builds native params from the slot's params,
 * adding size hints and flags, creates an adapter through the factory and starts it. Every native
 * callback is moved onto the main thread and turned into a banner listener call. On load, a video
 * creative in the standard size is rejected. Otherwise a binder is chosen by size and an extra
 * flag, and a CloudXNativeAdView is built, filled with the ad's assets and registered for clicks
 * before success is reported. The created adapter is kept so attach and destroy can be passed to
 * it.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeAdmParser
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.toCloudXError

internal class NativeAdViewBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    /**
     * Stays null until load has started the adapter, and is null again after destroy, so calls to
     * attach or destroy before load do nothing.
     */
    private var nativeAdapter: CloudXNativeAdAdapter? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val bannerListener: CloudXAdViewAdapterListener = adViewParams.listener

        // Each callback goes through runOnMain because it builds views and calls the banner
        // listener, and Android views must be handled on the main thread.
        val nativeParams = buildNativeParams(listener = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(ad: CloudXNativeAd, extraInfo: Bundle?) {
                runOnMain {
                    // The listener gets the stripped copy, while the original extraInfo, which
                    // still holds the visible-media flag, is passed on to selectBinder below.
                    val forwardedInfo = forwardExtraInfo(extraInfo)

                    // A creative counts as video if the ad says so or if the adm markup has a
                    // video asset; this check runs before any view is created.
                    if (adViewParams.adViewSize == CloudXAdViewSize.standard && isVideoNative(ad)) {
                        adViewParams.logger.e(VIDEO_IN_STANDARD_SLOT_MESSAGE)
                        bannerListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                                .toCloudXError(VIDEO_IN_STANDARD_SLOT_MESSAGE),
                            forwardedInfo,
                        )
                        // This return leaves only the lambda, so no view is built and onAdLoaded
                        // is never called for this load.
                        return@runOnMain
                    }

                    val binder = selectBinder(adViewParams.adViewSize, extraInfo)
                    val adView = CloudXNativeAdView(adViewParams.context, binder)
                    populateAssets(adView, ad)
                    // The non-null title, body, call-to-action, icon and media views are
                    // registered as clickable, with adView as the container; a false result is
                    // reported as an error instead of a load.
                    val rendered = ad.prepareForInteraction(
                        clickableViews = buildClickableViews(adView),
                        container = adView,
                    )
                    if (rendered) {
                        bannerListener.onAdLoaded(adView, forwardedInfo)
                    } else {
                        adViewParams.logger.e("Native ad failed to register for interaction")
                        // Unlike the video rejection above, this error call passes no extra info.
                        bannerListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                                .toCloudXError("Native ad failed to register for interaction")
                        )
                    }
                }
            }

            // One native impression yields two banner events, onAdDisplayed first and then
            // onAdImpression.
            override fun onAdImpression(extraInfo: Bundle?) {
                runOnMain {
                    bannerListener.onAdDisplayed(extraInfo)
                    bannerListener.onAdImpression(extraInfo)
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                runOnMain { bannerListener.onAdClicked(extraInfo) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                runOnMain { bannerListener.onAdHidden(extraInfo) }
            }

            // Expiry has no banner callback of its own, so it is reported as an internal adapter
            // error with the callback's extra info.
            override fun onAdExpired(extraInfo: Bundle?) {
                runOnMain {
                    bannerListener.onAdError(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad expired"),
                        extraInfo,
                    )
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                runOnMain { bannerListener.onAdError(error, extraInfo) }
            }
        })

        // If the adapter calls back synchronously inside load on the main thread, that callback
        // runs before nativeAdapter is assigned.
        val loader = nativeFactory.create(nativeParams)
        loader.load(params)
        nativeAdapter = loader
    }

    override fun onAttachedToAdViewContainer() {
        nativeAdapter?.onAttachedToAdViewContainer()
    }

    override fun destroy() {
        nativeAdapter?.destroy()
        nativeAdapter = null
    }

    /**
     * Strips [KEY_REQUIRES_VISIBLE_MEDIA_VIEW] from [extraInfo] so the public listener doesn't see
     * an undocumented key. The flag still lives in the caller's bundle for [selectBinder] to read.
     */
    @VisibleForTesting
    internal fun forwardExtraInfo(extraInfo: Bundle?): Bundle? {
        // A null bundle, or one without the key, is returned as the same instance. Otherwise a
        // copy is changed, so the caller's bundle keeps the flag.
        if (extraInfo == null || !extraInfo.containsKey(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)) {
            return extraInfo
        }
        return Bundle(extraInfo).apply { remove(KEY_REQUIRES_VISIBLE_MEDIA_VIEW) }
    }

    /**
     * For the standard size, a true flag selects compactVisibleMedia; a false flag, a missing key
     * or a null bundle selects compact. Every other size uses mrec.
     */
    @VisibleForTesting
    internal fun selectBinder(size: CloudXAdViewSize, extraInfo: Bundle?): CloudXNativeAdViewBinder =
        if (size == CloudXAdViewSize.standard) {
            val requiresVisibleMediaView = extraInfo
                ?.getBoolean(KEY_REQUIRES_VISIBLE_MEDIA_VIEW, false) ?: false
            if (requiresVisibleMediaView) {
                NativeInAdViewBinders.compactVisibleMedia()
            } else {
                NativeInAdViewBinders.compact()
            }
        } else {
            NativeInAdViewBinders.mrec()
        }

    /**
     * Views the chosen binder does not create are null and are dropped. The advertiser and options
     * views are never made clickable.
     */
    @VisibleForTesting
    internal fun buildClickableViews(adView: CloudXNativeAdView): List<View> =
        listOfNotNull(
            adView.titleView,
            adView.bodyView,
            adView.callToActionView,
            adView.iconView,
            adView.mediaContentViewGroup,
        )

    private fun buildNativeParams(listener: CloudXNativeAdAdapterListener): CloudXNativeAdAdapterParams {
        // The server extras are copied, so the caller's bundle is not changed; the native-banner
        // flag is added only for the standard size.
        val mergedServerExtras = Bundle(adViewParams.serverExtras).apply {
            if (adViewParams.adViewSize == CloudXAdViewSize.standard) {
                putBoolean(KEY_IS_NATIVE_BANNER, true)
            }
        }
        // With map plus, the right side wins on duplicate keys, so these three entries replace any
        // local extras of the same name.
        val mergedLocalExtras = adViewParams.localExtras + mapOf(
            KEY_IS_NATIVE_IN_AD_VIEW to true,
            KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
            KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
        )
        return AdapterParamsFactory.createNativeParams(
            context = adViewParams.context,
            adUnitId = adViewParams.adUnitId,
            adm = adViewParams.adm,
            serverExtras = mergedServerExtras,
            localExtras = mergedLocalExtras,
            listener = listener,
            logTag = "NativeInBannerBridge",
        )
    }

    @VisibleForTesting
    internal fun populateAssets(adView: CloudXNativeAdView, ad: CloudXNativeAd) {
        // Views the binder lacks are null, so their assets are skipped.
        adView.titleView?.text = ad.title
        adView.bodyView?.text = ad.body
        adView.advertiserView?.text = ad.advertiser
        (adView.callToActionView as? TextView)?.text = ad.callToAction
        // Hide CTA when blank.
        adView.callToActionView?.visibility =
            if (ad.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE

        // Hide the icon when no image could be bound.
        if (!NativeImageAssetBinder.bind(adView.iconView, ad.icon)) {
            adView.iconView?.visibility = View.GONE
        }

        // If the ad has media but the layout has no media slot, the media is not shown. The view
        // is taken off any earlier parent first, because Android refuses to add a view that
        // already has a parent.
        ad.mediaView?.let { mediaView ->
            val target = adView.mediaContentViewGroup
            if (target != null) {
                target.removeAllViews()
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                target.addView(mediaView)
            }
        } ?: run {
            // With no media, the slot is emptied and hidden, so no space is left for it.
            adView.mediaContentViewGroup?.removeAllViews()
            adView.mediaContentViewGroup?.visibility = View.GONE
        }

        // If either the options view or its slot is missing, the options area is left as it was.
        ad.optionsView?.let { optionsView ->
            // Detach from any previous parent and clear the slot so only one options view is shown.
            adView.optionsContentViewGroup?.let { container ->
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                container.removeAllViews()
                container.addView(optionsView)
            }
        }

        // Set only after all assets are bound.
        adView.renderedNativeAd = ad
    }

    private fun isVideoNative(ad: CloudXNativeAd): Boolean =
        ad.isVideoContent || NativeAdmParser.hasVideoAsset(adViewParams.adm)

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs at once, inside the caller's call; from other threads
        // it is queued and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Lazy, so the handler is only created when a callback first arrives off the main thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    companion object {
        /**
         * This one goes into the server extras for the standard size only; the next three go into
         * every request's local extras.
         */
        const val KEY_IS_NATIVE_BANNER = "is_native_banner"
        const val KEY_CONTAINER_TARGET_WIDTH = "cloudx_container_target_width"
        const val KEY_CONTAINER_TARGET_HEIGHT = "cloudx_container_target_height"
        const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"

        /** Extra flag that selects [NativeInAdViewBinders.compactVisibleMedia] for the standard size. */
        const val KEY_REQUIRES_VISIBLE_MEDIA_VIEW = "cloudx_requires_visible_media_view"

        /** Reported when a video native creative is loaded into the standard banner size. */
        private const val VIDEO_IN_STANDARD_SLOT_MESSAGE =
            "Video native creative not supported in 320x50 slot"
    }
}
