/*
 * The AdMob variant of GoogleAdSource. It supplies a plain AdRequest tagged with the "cloudx"
 * request agent and a standard AdView for banners.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView

internal object AdMobSource : GoogleAdSource {

    override fun request(): AdRequest =
        AdRequest.Builder().setRequestAgent("cloudx").build()

    override fun bannerView(context: Context): BaseAdView = AdView(context)
}
