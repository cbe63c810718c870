/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): loads one native ad, which fills or fails
 * as told. The loaded ad reports its impression and clicks to this loader's AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener nativeListener, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.nativeListener = nativeListener;
        this.adListener = adListener;
    }

    /**
     * This stub ignores the request and calls back before returning, whereas the real SDK loads
     * over the network and calls back later.
     */
    public void loadAd(AdRequest request) {
        LoadAdError error = MobileAds.nextLoadError(adUnitId);
        if (error != null) {
            if (adListener != null) adListener.onAdFailedToLoad(error);
            return;
        }
        NativeAd ad = new NativeAd(adUnitId, new ResponseInfo(adUnitId), adListener);
        if (nativeListener != null) nativeListener.onNativeAdLoaded(ad);
        if (adListener != null) adListener.onAdLoaded();
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, nativeListener, adListener);
        }
    }
}
