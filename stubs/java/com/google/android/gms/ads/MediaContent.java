/* Stand-in for the Google Mobile Ads SDK (see MobileAds): an image-only media content. */
package com.google.android.gms.ads;

public class MediaContent {
    private final float aspectRatio;

    public MediaContent(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() { return aspectRatio; }
    public boolean hasVideoContent() { return false; }
    public double getDuration() { return 0; }
}
