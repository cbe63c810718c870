/* Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds and FullScreenAd). */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    public InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
