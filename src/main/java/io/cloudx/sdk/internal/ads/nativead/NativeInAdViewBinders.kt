package io.cloudx.sdk.internal.ads.nativead

import com.lanvazo.golfinunityplugin.R
import io.cloudx.sdk.CloudXNativeAdViewBinder

/** The layouts a native ad is rendered with when it fills a banner or MREC slot (res/layout/cloudx_native_*). */
internal object NativeInAdViewBinders {
    /** Standard banner: icon, texts and CTA in one row; no visible media. */
    fun compact(): CloudXNativeAdViewBinder = binder(R.layout.cloudx_native_compact)

    /** Standard banner whose native ad requires its media to be visible. */
    fun compactVisibleMedia(): CloudXNativeAdViewBinder = binder(R.layout.cloudx_native_compact_media)

    /** MREC: texts and CTA over the media. */
    fun mrec(): CloudXNativeAdViewBinder = binder(R.layout.cloudx_native_mrec)

    private fun binder(layout: Int) = CloudXNativeAdViewBinder.Builder(layout)
        .setTitleTextViewId(R.id.cloudx_native_title)
        .setBodyTextViewId(R.id.cloudx_native_body)
        .setAdvertiserTextViewId(R.id.cloudx_native_advertiser)
        .setCallToActionButtonId(R.id.cloudx_native_cta)
        .setIconImageViewId(R.id.cloudx_native_icon)
        .setMediaContentViewGroupId(R.id.cloudx_native_media)
        .setOptionsContentViewGroupId(R.id.cloudx_native_options)
        .setStarRatingContentViewGroupId(R.id.cloudx_native_star_rating)
        .build()
}
