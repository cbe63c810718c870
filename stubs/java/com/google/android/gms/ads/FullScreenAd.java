/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): what the stand-in's interstitial, rewarded
 * and app-open ads share. show() plays the whole visit at once: shown, impression, paid event,
 * (reward,) dismissed; without a live activity it fails to show.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAd {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { this.fullScreenContentCallback = c; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener l) { this.onPaidEventListener = l; }

    protected void present(Activity activity, Runnable whileShown) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (activity == null || activity.isFinishing() || shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(
                    new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, shown ? "ad already shown" : "no activity"));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.paid());
        if (whileShown != null) whileShown.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
