package io.cloudx.adapter.googlewaterfall

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * Adapter-side wrapper for AdMob's `NativeAd` implementing `CloudXNativeAd`.
 *
 *   - Accessors delegate to the underlying `NativeAd`; null content is preserved.
 *   - `prepareForInteraction` creates or reuses an AdMob `NativeAdView`, registers
 *     native view bindings and `MediaView` when available, and returns `false` on exception.
 *
 * @property ad The underlying AdMob `NativeAd`.
 * @property logger Logger used to report interaction failures.
 */
class GoogleWaterfallCloudXNativeAd(
    private val ad: NativeAd,
    private val logger: CloudXLogger
) : CloudXNativeAd {

    override var mediaView: View? = null
        private set

    override var optionsView: View? = null
        private set

    override var isExpired: Boolean = false
        private set

    override val title: String?
        get() = ad.headline

    override val advertiser: String?
        get() = ad.advertiser

    override val body: String?
        get() = ad.body

    override val callToAction: String?
        get() = ad.callToAction

    override val starRating: Double?
        get() = ad.starRating

    override val icon: CloudXNativeAdImage?
        get() = ad.icon?.let { img ->
            // Prefer the SDK-provided drawable over the URI
            img.drawable?.let { CloudXNativeAdImage(drawable = it) }
            ?: img.uri?.let { CloudXNativeAdImage(uri = it) }
        }

    /**
     * Only the first image is used. Null when the ad has no images, or that image has neither a
     * drawable nor a URI.
     */
    override val mainImage: CloudXNativeAdImage?
        get() = ad.images.firstOrNull()?.let { img ->
            img.drawable?.let { CloudXNativeAdImage(drawable = it) }
            ?: img.uri?.let { CloudXNativeAdImage(uri = it) }
        }

    override val mediaContentAspectRatio: Float
        get() = ad.mediaContent?.aspectRatio ?: 0f

    override val isVideoContent: Boolean
        get() = ad.mediaContent?.hasVideoContent() ?: false

    override val videoDuration: Double
        get() = ad.mediaContent?.duration ?: 0.0

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup,
    ): Boolean {
        try {
            // Container already holds a NativeAdView: bind media and the ad to it.
            val existingAdView = container.getChildAt(0) as? NativeAdView
            // A NativeAdView at index 0 means the container is already wrapped, so it is rebound
            // in place rather than nested in a second wrapper. Only the first child is checked.
            if (existingAdView != null) {
                (container as? CloudXNativeAdView)?.mediaContentViewGroup?.let { host ->
                    existingAdView.mediaView = attachMediaView(host)
                }
                existingAdView.nativeAd = ad
                return true
            }

            // AdMob path: resolve the main content view that AdMob should own.
            val cloudxView = container as? CloudXNativeAdView
            val mainView = cloudxView?.mainView
                ?: container.takeIf { it.childCount > 0 }?.getChildAt(0)

            val adView = NativeAdView(container.context)
            mainView?.let { existing ->
                (existing.parent as? ViewGroup)?.removeView(existing)
                adView.addView(existing)
            }
            container.addView(adView)

            cloudxView?.let { v ->
                adView.headlineView = v.titleView
                adView.bodyView = v.bodyView
                adView.callToActionView = v.callToActionView
                adView.iconView = v.iconView
                adView.advertiserView = v.advertiserView
                v.starRatingContentViewGroup?.let { adView.starRatingView = it }
                v.mediaContentViewGroup?.let { host ->
                    adView.mediaView = attachMediaView(host)
                }
            }

            if (cloudxView == null) {
                // Without typed asset views, a single clickable view becomes the call-to-action.
                // With zero or several, it falls back to the main view, and to none if that is
                // null too.
                untypedClickTarget(clickableViews, mainView)?.let(adView::setCallToActionView)
            }

            // Assigned after the asset views so they are already set when the ad is bound.
            adView.nativeAd = ad
            return true
        } catch (t: Throwable) {
            // Any Throwable yields false. A wrapper already added to the container stays there.
            logger.e("prepareForInteraction failed: ${t.message}")
            return false
        }
    }

    /**
     * Bind AdMob media into a reusable caller-owned container and return it.
     */
    private fun attachMediaView(mediaViewParent: ViewGroup): MediaView {
        val mv = MediaView(mediaViewParent.context)
        // Clearing first keeps repeated calls from stacking MediaViews in the same host.
        mediaViewParent.removeAllViews()
        mediaViewParent.addView(mv)
        // The host is hidden when the ad has no media content.
        mediaViewParent.visibility = if (ad.mediaContent != null) View.VISIBLE else View.GONE
        return mv
    }

    /**
     * Pick a sensible fallback click target for untyped interaction paths.
     */
    internal fun untypedClickTarget(clickableViews: List<View>, mainView: View?): View? =
        clickableViews.singleOrNull() ?: mainView
}
