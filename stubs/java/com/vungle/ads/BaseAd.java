/*
 * Stand-in for the Vungle/Liftoff SDK (see VungleAds): an ad for a placement, loaded from a bid
 * (adm); it fills or fails as VungleAds is told, and plays once.
 */
package com.vungle.ads;

import android.content.Context;

public abstract class BaseAd {
    protected final String placementId;
    private String creativeId;
    private boolean loaded;
    private boolean played;

    protected BaseAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getCreativeId() { return creativeId; }

    public boolean canPlayAd() {
        return loaded && !played;
    }

    /** Loads the ad: null when it fills, else the error it failed with. */
    protected VungleError loadAd(String adm) {
        Integer code = VungleAds.loadErrorCode;
        if (code == null && !VungleAds.isInitialized()) code = 6;
        if (code == null && (adm == null || adm.isEmpty())) code = VungleError.NO_SERVE;
        if (code != null) return new VungleError(code, "load failed for " + placementId);
        loaded = true;
        creativeId = placementId + "-" + Integer.toHexString(adm.hashCode());
        return null;
    }

    /** Takes the loaded ad for playing: null when it can play, else the error. */
    protected VungleError startPlay() {
        if (!canPlayAd()) return new VungleError(VungleError.AD_NOT_LOADED, "ad not loaded or already played");
        played = true;
        return null;
    }
}
