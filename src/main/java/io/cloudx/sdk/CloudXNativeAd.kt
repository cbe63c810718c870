package io.cloudx.sdk

import android.view.View
import android.view.ViewGroup

/** The assets of a loaded native ad. */
interface CloudXNativeAd {
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val starRating: Double?
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?
    val mediaView: View?
    val optionsView: View?
    val mediaContentAspectRatio: Float
    val isVideoContent: Boolean
    val videoDuration: Double get() = 0.0
    val isExpired: Boolean

    /** Registers [clickableViews] inside [container]; false when the network refused. */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}
