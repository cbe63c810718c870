/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): a banner view whose loadAd fills or fails
 * as told; a filled view reports its impression and paid event at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public abstract class BaseAdView extends ViewGroup {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener l) { this.onPaidEventListener = l; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    /**
     * This stub ignores the request and calls back before returning, unlike the real view's
     * asynchronous load.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) return;
        LoadAdError error = MobileAds.nextLoadError(adUnitId);
        if (error != null) {
            if (adListener != null) adListener.onAdFailedToLoad(error);
            return;
        }
        responseInfo = new ResponseInfo(adUnitId);
        if (adListener != null) {
            adListener.onAdLoaded();
            adListener.onAdImpression();
        }
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.paid());
    }

    /**
     * These do nothing here, unlike the real view.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    /**
     * Lays out no children, unlike the real view, which places its ad.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {}
}
