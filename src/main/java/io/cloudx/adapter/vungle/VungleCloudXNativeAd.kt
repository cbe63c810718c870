/*
 * Exposes a loaded Vungle native ad through the CloudX native ad interface. Text fields and the
 * aspect ratio are read from the Vungle ad on every access, while rating, main image, options
 * view, video flag and expiry are fixed. prepareForInteraction first checks that the ad is still
 * current and playable. It then picks a FrameLayout to register on: the container itself, or a
 * tagged shim child that it adds or reuses. Finally it finds an icon view and registers the
 * clickable views together with the media view. The caller's isCurrentAd callback decides whether
 * this instance may still register views.
 */
package io.cloudx.adapter.vungle

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.VisibleForTesting

import com.vungle.ads.NativeAd
import com.vungle.ads.internal.ui.view.MediaView

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * Vungle native lifecycle maps onto [com.vungle.ads.NativeAd]:
 * prepare your views then call [NativeAd.registerViewForInteraction].
 */
@VisibleForTesting
class VungleCloudXNativeAd(
    private val vungleNativeAd: NativeAd,
    private val vungleMediaView: MediaView,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
) : CloudXNativeAd {

    override val title: String?
        get() = vungleNativeAd.adTitle

    override val body: String?
        get() = vungleNativeAd.adBodyText

    override val callToAction: String?
        get() = vungleNativeAd.adCallToActionText

    override val advertiser: String?
        get() = vungleNativeAd.adSponsoredText

    override val starRating: Double?
        get() = null

    override val mediaContentAspectRatio: Float
        get() = vungleNativeAd.mediaAspectRatio

    override val isVideoContent: Boolean
        get() = false

    override val icon: CloudXNativeAdImage?
        get() {
            // A blank or empty icon URL counts as no icon, so "" or "  " yields null instead of a
            // Uri.
            val url = vungleNativeAd.appIcon.takeIf { it.isNotBlank() } ?: return null
            return CloudXNativeAdImage(uri = Uri.parse(url))
        }

    override val mainImage: CloudXNativeAdImage?
        get() = null

    override val mediaView: View
        get() = vungleMediaView

    override val optionsView: View?
        get() = null

    override val isExpired: Boolean
        get() = false

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // A replaced or stale ad refuses to register, so views are never bound to an ad the caller
        // no longer tracks.
        if (!isCurrentAd()) {
            logger.e("Vungle native: prepareForInteraction failed — native ad is no longer current")
            return false
        }

        // A Vungle ad that cannot play is not registered, and false tells the caller the views are
        // not live.
        if (!vungleNativeAd.canPlayAd()) {
            logger.e("Vungle native: prepareForInteraction failed — canPlayAd() returned false")
            return false
        }

        // Vungle registers views on a FrameLayout; when the container isn't one, a FrameLayout shim is used.
        val registrationContainer: FrameLayout = resolveRegistrationContainer(container)
        // The icon can be null when the container has no icon view and no clickable view is an
        // ImageView.
        val iconView: ImageView? = resolveIconImageView(container, clickableViews)

        // The media view is registered as clickable too.
        val viewsToRegister: List<View> = (clickableViews + vungleMediaView).distinct()

        return try {
            // Clearing any earlier registration first lets a repeated call register the current
            // views in its place.
            vungleNativeAd.unregisterView()
            vungleNativeAd.registerViewForInteraction(
                registrationContainer,
                vungleMediaView,
                iconView,
                viewsToRegister
            )
            true
        } catch (t: Exception) {
            logger.e("Vungle native: registerViewForInteraction failed", t)
            false
        }
    }

    private fun resolveRegistrationContainer(container: ViewGroup): FrameLayout {
        // A FrameLayout container is used directly and never gets a shim.
        if (container is FrameLayout) return container

        // Reusing a tagged shim means repeated calls on the same container add at most one shim.
        val existingShim = container.findRegistrationShim()
        if (existingShim != null) return existingShim

        // Add an empty FrameLayout shim to register the views with Vungle.
        val shim = FrameLayout(container.context).apply {
            tag = REGISTRATION_CONTAINER_TAG
        }
        // added at index 0 so it sits behind the container's other children
        container.addView(
            shim,
            0,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        return shim
    }

    private fun ViewGroup.findRegistrationShim(): FrameLayout? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Only a FrameLayout child whose tag equals the shim tag matches, so the caller's own
            // FrameLayout children are never taken for the shim.
            if (child is FrameLayout && child.tag == REGISTRATION_CONTAINER_TAG) return child
        }
        return null
    }

    private fun resolveIconImageView(
        container: ViewGroup,
        clickableViews: List<View>
    ): ImageView? {
        val cloudXContainer = container as? CloudXNativeAdView
        // An iconView on a CloudXNativeAdView wins over any clickable ImageView.
        cloudXContainer?.iconView?.let { return it }

        // Otherwise the first ImageView in clickableViews is used, in list order.
        return clickableViews.firstNotNullOfOrNull { view -> view as? ImageView }
    }

    private companion object {
        // Tag marking the registration shim added to the container.
        const val REGISTRATION_CONTAINER_TAG = "cloudx_vungle_registration_container"
    }
}
