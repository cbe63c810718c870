/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): what the stand-in's interstitial, rewarded
 * and app-open ads share. show() plays the whole visit at once: shown, impression, paid event,
 * (reward,) dismissed; without a live activity it fails to show.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    public String getAdUnitId() { return adUnitId; }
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

    /** A load of one ad for adUnitId: the ad, or null after reporting the failure to onError. */
    public static <T extends FullScreenAd> T load(String adUnitId, java.util.function.Function<String, T> create,
                                                 java.util.function.Consumer<AdError> onError) {
        LoadAdError error = MobileAds.nextLoadError(adUnitId);
        if (error != null) {
            onError.accept(error);
            return null;
        }
        return create.apply(adUnitId);
    }
}
