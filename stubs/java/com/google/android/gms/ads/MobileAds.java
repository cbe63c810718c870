/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served): MobileAds initialises at once,
 * and every load (banner view, native loader, preloader) fills or fails as the stand-in is told
 * through loadErrorCode. A filled ad pays paidValueMicros when it makes an impression.
 */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Null: each load fills. Otherwise each load fails with this code (an AdRequest.ERROR_CODE_*). */
    public static volatile Integer loadErrorCode = null;
    /** Value of the paid event a filled ad reports on its impression. */
    public static volatile long paidValueMicros = 1_000L;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    public static String getVersion() {
        return "25.4.0";
    }

    /** The outcome of one load: null when it fills, else the error it fails with. */
    static LoadAdError nextLoadError(String adUnitId) {
        Integer code = loadErrorCode;
        if (code == null) return null;
        return new LoadAdError(code, "stand-in load failed for " + adUnitId, null);
    }
}
