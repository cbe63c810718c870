/*
 * Stand-in for the Vungle/Liftoff SDK (see VungleAds and BaseAd): play() runs the whole visit at
 * once: start, impression, end.
 */
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
    private InterstitialAdListener adListener;
    private String adapterAdFormat;

    /**
     * The adConfig argument is ignored in this stub, unlike the Vungle SDK, where the ad keeps it
     * and applies its settings.
     */
    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
    }

    public InterstitialAdListener getAdListener() { return adListener; }
    public void setAdListener(InterstitialAdListener l) { adListener = l; }
    public String getAdapterAdFormat() { return adapterAdFormat; }
    public void setAdapterAdFormat(String format) { adapterAdFormat = format; }

    public void load(String adm) {
        VungleError error = loadAd(adm);
        if (adListener == null) return;
        if (error != null) adListener.onAdFailedToLoad(this, error);
        else adListener.onAdLoaded(this);
    }

    public void play(Context context) {
        VungleError error = startPlay();
        if (adListener == null) return;
        if (error != null) {
            adListener.onAdFailedToPlay(this, error);
            return;
        }
        adListener.onAdStart(this);
        adListener.onAdImpression(this);
        adListener.onAdEnd(this);
    }
}
