/* Stand-in for the Vungle/Liftoff SDK (see VungleAds). */
package com.vungle.ads;

public interface NativeAdListener {
    void onAdLoaded(BaseAd baseAd);
    void onAdFailedToLoad(BaseAd baseAd, VungleError adError);
    void onAdImpression(BaseAd baseAd);
    void onAdClicked(BaseAd baseAd);
}
