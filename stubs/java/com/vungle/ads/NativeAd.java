/*
 * Stand-in for the Vungle/Liftoff SDK (see VungleAds and BaseAd): a native ad loaded from a bid
 * (adm) whose texts name its placement; it keeps the views registered for interaction (a click on
 * one is reported) and logs an impression once the registered view is on screen (attached, shown
 * and laid out with a size).
 */
package com.vungle.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.vungle.ads.internal.ui.view.MediaView;
import java.util.List;

public class NativeAd extends BaseAd {
    private NativeAdListener adListener;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public NativeAdListener getAdListener() { return adListener; }
    public void setAdListener(NativeAdListener l) { adListener = l; }

    public void load(String adm) {
        VungleError error = loadAd(adm);
        if (adListener == null) return;
        if (error != null) adListener.onAdFailedToLoad(this, error);
        else adListener.onAdLoaded(this);
    }

    public String getAdTitle() { return "Ad " + placementId; }
    public String getAdBodyText() { return "Body of " + placementId; }
    public String getAdCallToActionText() { return "Install"; }
    public String getAdSponsoredText() { return "Sponsored by " + placementId; }
    public float getMediaAspectRatio() { return 1.78f; }
    public String getAppIcon() { return ""; }

    public void registerViewForInteraction(FrameLayout root, MediaView mediaView, ImageView iconView, List<View> clickables) {
        registeredView = root;
        for (View clickable : clickables) {
            clickable.setOnClickListener(v -> { if (adListener != null) adListener.onAdClicked(this); });
        }
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boolean onScreen = root.isAttachedToWindow() && root.isShown() && root.getWidth() > 0 && root.getHeight() > 0;
                if (registeredView != root || onScreen) {
                    if (registeredView == root && adListener != null) adListener.onAdImpression(NativeAd.this);
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        root.invalidate();
    }

    public void unregisterView() {
        registeredView = null;
    }
}
