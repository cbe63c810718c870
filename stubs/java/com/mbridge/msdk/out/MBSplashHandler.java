/*
 * Stand-in for the Mintegral SDK (see MBridgeSDKFactory): a splash (app-open) ad preloaded from a bid
 * token. show() puts the ad into the given container for its whole run at once: shown, then
 * dismissed (its countdown ended), and takes it out again.
 */
package com.mbridge.msdk.out;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Answers loads and shows synchronously on the calling thread and never calls onAdTick or
 * isSupportZoomOut, whereas the Mintegral SDK loads over the network and reports its splash
 * countdown through ticks before the dismiss.
 */
public class MBSplashHandler {
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private String readyToken;
    private String creativeId;
    private boolean destroyed;

    public MBSplashHandler(Activity activity, String placementId, String unitId) {
        this(placementId, unitId);
    }

    public MBSplashHandler(String placementId, String unitId) {
        this.ids = new MBridgeIds(unitId);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) { this.loadListener = listener; }

    public void setSplashShowListener(MBSplashShowListener listener) { this.showListener = listener; }

    public void preLoadByToken(String token) {
        String error = destroyed ? "handler destroyed" : MBridgeSDKFactory.loadError;
        if (error != null) {
            if (loadListener != null) loadListener.onLoadFailed(ids, error, 1);
            return;
        }
        readyToken = token;
        creativeId = ids.getUnitId() + "-" + Integer.toHexString(token.hashCode());
        if (loadListener != null) loadListener.onLoadSuccessed(ids, 1);
    }

    public boolean isReady(String token) {
        return !destroyed && token != null && token.equals(readyToken);
    }

    public void show(ViewGroup container, String token) {
        if (!isReady(token)) {
            if (showListener != null) showListener.onShowFailed(ids, "ad not ready");
            return;
        }
        readyToken = null;
        View ad = new View(container.getContext());
        container.addView(ad);
        if (showListener != null) showListener.onShowSuccessed(ids);
        container.removeView(ad);
        if (showListener != null) showListener.onDismiss(ids, 1);
    }

    public String getCreativeIdWithUnitId() {
        return creativeId;
    }

    public void onDestroy() {
        destroyed = true;
        readyToken = null;
    }
}
