package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView

/**
 * Strategy for the Google-SDK pieces that differ between GMA and GAM: the [AdRequest]
 * builder, and the concrete on-screen view class.
 */
internal interface GoogleAdSource {
    /**
     * Both implementations build a new request per call, so callers may call it once per load.
     */
    fun request(): AdRequest
    fun bannerView(context: Context): BaseAdView
}
