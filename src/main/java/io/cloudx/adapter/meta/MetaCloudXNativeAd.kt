/*
 * Wraps a Meta NativeAd or NativeBannerAd as a CloudXNativeAd. The text and icon getters read the
 * Meta object on every access. Media values come from the optional MediaView, and unusable numbers
 * are reported as 0. starRating and mainImage are always null. prepareForInteraction binds the
 * views for interaction: it checks isCurrentAd, resolves an icon ImageView, then unregisters and
 * re-registers by subtype. Every failure returns false and is logged instead of throwing.
 */
package io.cloudx.adapter.meta

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeBannerAd

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * isCurrentAd defaults to always true; a caller can pass a check that makes a superseded wrapper
 * refuse registration.
 */
internal class MetaCloudXNativeAd(
    private val metaNativeAdBase: NativeAdBase, // NativeAd or NativeBannerAd
    private val metaMediaView: MediaView?, // only for NativeAd
    private val metaAdOptionsView: AdOptionsView,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true },
) : CloudXNativeAd {

    override val title: String?
        get() = metaNativeAdBase.adHeadline

    override val advertiser: String?
        get() = metaNativeAdBase.advertiserName

    override val body: String?
        get() = metaNativeAdBase.adBodyText

    override val callToAction: String?
        get() = metaNativeAdBase.adCallToAction

    override val starRating: Double? = null

    // NaN, infinite, zero or negative ratios become 0f, while 1.78f passes through unchanged.
    override val mediaContentAspectRatio: Float
        get() {
            val ratio = metaNativeAdBase.aspectRatio
            return if (ratio.isFinite() && ratio > 0f) ratio else 0f
        }

    override val isVideoContent: Boolean
        get() = metaMediaView?.isVideoContent ?: false

    // Treats the MediaView duration as milliseconds and returns seconds, so 15000 gives 15.0. A
    // non-positive value or a missing MediaView gives 0.0.
    override val videoDuration: Double
        get() = metaMediaView?.let {
            val duration = it.videoDuration
            if (duration > 0) duration / 1000.0 else 0.0
        } ?: 0.0

    // Null unless Meta already holds a preloaded icon drawable.
    override val icon: CloudXNativeAdImage?
        get() = metaNativeAdBase.preloadedIconViewDrawable
            ?.let { CloudXNativeAdImage(it) }

    override val mainImage: CloudXNativeAdImage? = null

    override val mediaView: View?
        get() = metaMediaView

    override val optionsView: View
        get() = metaAdOptionsView

    override val isExpired: Boolean
        get() = metaNativeAdBase.isAdInvalidated

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Checked before any view work, so a stale ad never touches the container.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Meta native ad is no longer current")
            return false
        }
        return try {
            // Resolved once before branching; NativeBannerAd must have it, while NativeAd accepts
            // null here.
            val iconImageView = resolveIconImageView(container, clickableViews)
            when (metaNativeAdBase) {
                is NativeBannerAd -> {
                    // NativeBannerAd needs an icon ImageView; a missing icon is a failure and
                    // we must NOT register against a MediaView as a fallback.
                    if (iconImageView == null) {
                        logger.e(
                            "NativeBannerAd requires an icon ImageView; got container ${container.javaClass.name}. " +
                                "Refusing to register against an unattached MediaView (tracking would silently no-op)."
                        )
                        return false
                    }
                    // Clears any earlier registration of this ad before binding the new container,
                    // so repeated calls rebind instead of stacking.
                    metaNativeAdBase.unregisterView()
                    metaNativeAdBase.registerViewForInteraction(
                        container,
                        iconImageView,
                        clickableViews,
                    )
                }
                is NativeAd -> {
                    // Standard NativeAd requires the body MediaView. If it's null
                    // we cannot register cleanly — bail rather than silently fail.
                    val body = metaMediaView
                        ?: run {
                            logger.e(
                                "NativeAd requires a body MediaView; metaMediaView was null. " +
                                    "Refusing to register against an unattached MediaView."
                            )
                            return false
                        }
                    metaNativeAdBase.unregisterView()
                    // NativeAd binds the MediaView as the media slot and passes the icon, possibly
                    // null, alongside it.
                    metaNativeAdBase.registerViewForInteraction(
                        container,
                        body,
                        iconImageView,
                        clickableViews,
                    )
                }
                else -> {
                    logger.e("Unknown NativeAdBase subtype: ${metaNativeAdBase.javaClass.name}")
                    return false
                }
            }
            // True only when the subtype's register call returned without throwing.
            true
        } catch (e: Exception) {
            // Any exception from resolving or registering, including from unregisterView, ends
            // here and gives false.
            logger.e("prepareForInteraction failed", e)
            false
        }
    }

    /**
     * Resolves the icon ImageView from the container. Used for both NativeBannerAd and NativeAd
     * registration.
     *
     * Resolution order:
     *   1. [CloudXNativeAdView.iconView].
     *   2. Fallback: first [ImageView] in `clickableViews`.
     *
     * Returns null when neither is available — caller MUST treat that as a registration failure
     * for [com.facebook.ads.NativeBannerAd].
     */
    private fun resolveIconImageView(container: ViewGroup, clickableViews: List<View>): ImageView? {
        (container as? CloudXNativeAdView)?.iconView?.let { return it }
        // When several ImageViews are clickable, their order in the list decides which one becomes
        // the icon.
        return clickableViews.filterIsInstance<ImageView>().firstOrNull()
    }

}
