/* Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds). */
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    public static class Builder extends AdRequest.Builder {
        /**
         * Drops the agent, which the SDK's builder keeps in the request.
         */
        @Override
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
