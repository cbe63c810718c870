/* Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds). */
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdRequest;

public class PreloadConfiguration {
    private final String adUnitId;
    private final AdRequest adRequest;
    private final int bufferSize;

    PreloadConfiguration(String adUnitId, AdRequest adRequest, int bufferSize) {
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.bufferSize = bufferSize;
    }

    public String getAdUnitId() { return adUnitId; }
    public AdRequest getAdRequest() { return adRequest; }
    public int getBufferSize() { return bufferSize; }

    public static class Builder {
        private final String adUnitId;
        private AdRequest adRequest;
        private int bufferSize = 1;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setAdRequest(AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(adUnitId, adRequest, bufferSize);
        }
    }
}
