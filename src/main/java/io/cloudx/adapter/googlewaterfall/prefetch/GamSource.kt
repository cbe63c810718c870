/*
 * The Google Ad Manager variant of GoogleAdSource. It builds an AdManagerAdRequest tagged with the
 * "cloudx" request agent and an AdManagerAdView for banners.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

internal object GamSource : GoogleAdSource {

    /**
     * The return type is narrowed to AdManagerAdRequest, which is still a valid AdRequest for the
     * interface.
     */
    override fun request(): AdManagerAdRequest =
        AdManagerAdRequest.Builder().setRequestAgent("cloudx").build()

    override fun bannerView(context: Context): BaseAdView = AdManagerAdView(context)
}
