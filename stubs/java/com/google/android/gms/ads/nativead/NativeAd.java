/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds): a native ad
 * whose texts name its ad unit. Bound to a NativeAdView, it records its impression once that view is
 * on screen; a click on the view's call-to-action records a click.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import java.util.Collections;
import java.util.List;

/**
 * Concrete and publicly constructible here, whereas the SDK's NativeAd is abstract.
 */
public class NativeAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private final MediaContent mediaContent = new MediaContent(1.91f);
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(String adUnitId, ResponseInfo responseInfo, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
    }

    public String getHeadline() { return "Ad " + adUnitId; }
    public String getAdvertiser() { return "Advertiser of " + adUnitId; }
    public String getBody() { return "Body of " + adUnitId; }
    public String getCallToAction() { return "Open"; }
    /**
     * Always 4.5 here; the real getter can return null.
     */
    public Double getStarRating() { return 4.5; }
    /**
     * Icons and images are plain colour drawables with a null URI here, unlike the real ad's
     * images.
     */
    public Image getIcon() { return new Image(new ColorDrawable(0xFF2E7D32), null); }
    public List<Image> getImages() { return Collections.singletonList(new Image(new ColorDrawable(0xFF1565C0), null)); }
    public MediaContent getMediaContent() { return mediaContent; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void destroy() {
        destroyed = true;
    }

    void recordImpression() {
        if (destroyed || impressionRecorded) return;
        impressionRecorded = true;
        if (adListener != null) adListener.onAdImpression();
    }

    void recordClick() {
        if (!destroyed && adListener != null) adListener.onAdClicked();
    }

    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        public Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() { return drawable; }
        public Uri getUri() { return uri; }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
