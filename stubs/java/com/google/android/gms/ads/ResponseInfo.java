/* Stand-in for the Google Mobile Ads SDK (see MobileAds): the response of one filled load. */
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.UUID;

public class ResponseInfo {
    private final AdapterResponseInfo loaded;
    private final Bundle extras = new Bundle();
    private final String responseId = UUID.randomUUID().toString();

    ResponseInfo(String adUnitId) {
        loaded = new AdapterResponseInfo("AdMob Network", adUnitId);
        extras.putString("mediation_group_name", "default");
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    public Bundle getResponseExtras() {
        return extras;
    }

    public String getResponseId() {
        return responseId;
    }
}
