/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds): holds the asset
 * views; setNativeAd binds the ad, which records its impression once this view is on screen
 * (attached, shown and laid out with a size), and makes the call-to-action view report clicks.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View advertiserView;
    private View starRatingView;
    private MediaView mediaView;
    private NativeAd nativeAd;
    private final ViewTreeObserver.OnPreDrawListener onScreen = () -> {
        if (nativeAd != null && isShown() && getWidth() > 0 && getHeight() > 0) nativeAd.recordImpression();
        return true;
    };

    public NativeAdView(Context context) {
        super(context);
    }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View v) { headlineView = v; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View v) { bodyView = v; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getIconView() { return iconView; }
    public void setIconView(View v) { iconView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View v) { starRatingView = v; }
    public MediaView getMediaView() { return mediaView; }
    public void setMediaView(MediaView v) { mediaView = v; }

    public NativeAd getNativeAd() { return nativeAd; }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        // Here only the call-to-action view reports clicks, and only if it was set before this
        // call; the SDK also counts clicks on the other registered asset views.
        if (callToActionView != null) callToActionView.setOnClickListener(v -> ad.recordClick());
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(onScreen);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(onScreen);
        super.onDetachedFromWindow();
    }
}
