/*
 * Stand-in for Meta Audience Network (an ad service, not served): a native ad loaded from a bid (or
 * failing with loadErrorCode when set) whose texts name its placement; it keeps the views registered
 * for interaction (a click on one is reported) and logs an impression once the registered view is
 * on screen (attached, shown and laid out with a size).
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import java.util.List;

public abstract class NativeAdBase implements Ad {
    /** When set, loads fail with this AdError code. */
    public static Integer loadErrorCode;

    private final String placementId;
    private View registeredView;
    private NativeAdListener listener;

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public interface NativeLoadAdConfig {
    }

    public class NativeAdLoadConfigBuilder implements NativeLoadAdConfig {
        private NativeAdListener adListener;

        public NativeAdLoadConfigBuilder withBid(String bid) { return this; }
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener adListener) { this.adListener = adListener; return this; }
        public NativeLoadAdConfig build() { return this; }
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() { return new NativeAdLoadConfigBuilder(); }

    public void loadAd(NativeLoadAdConfig config) {
        NativeAdLoadConfigBuilder load = (NativeAdLoadConfigBuilder) config;
        listener = load.adListener;
        if (loadErrorCode != null) {
            listener.onError(this, new AdError(loadErrorCode, "load failed for " + placementId));
        } else {
            listener.onAdLoaded(this);
        }
    }

    public void destroy() {
        listener = null;
        unregisterView();
    }

    public String getAdHeadline() { return "Ad " + placementId; }
    public String getAdvertiserName() { return "Advertiser of " + placementId; }
    public String getAdBodyText() { return "Body of " + placementId; }
    public String getAdCallToAction() { return "Install"; }
    public float getAspectRatio() { return 1.91f; }
    public Drawable getPreloadedIconViewDrawable() { return new ColorDrawable(0xFF1877F2); }
    public boolean isAdInvalidated() { return false; }

    public void unregisterView() {
        registeredView = null;
    }

    protected void register(View view, List<View> clickables) {
        registeredView = view;
        for (View clickable : clickables) {
            clickable.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(this); });
        }
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boolean onScreen = view.isAttachedToWindow() && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
                if (registeredView != view || onScreen) {
                    if (registeredView == view && listener != null) listener.onLoggingImpression(NativeAdBase.this);
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        view.invalidate();
    }
}
