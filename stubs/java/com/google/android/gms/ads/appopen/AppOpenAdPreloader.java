/* Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds and Preloader). */
package com.google.android.gms.ads.appopen;

import com.google.android.gms.ads.Preloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public class AppOpenAdPreloader {
    private static final Preloader<AppOpenAd> POOL = new Preloader<>(AppOpenAd::new);

    /**
     * Fills the buffer before returning, whereas the real preloader loads in the background.
     */
    public static boolean start(String preloadId, PreloadConfiguration config, PreloadCallbackV2 callback) {
        return POOL.start(preloadId, config, callback);
    }

    public static boolean isAdAvailable(String preloadId) { return POOL.isAdAvailable(preloadId); }

    public static AppOpenAd pollAd(String preloadId) { return POOL.pollAd(preloadId); }

    public static boolean destroy(String preloadId) { return POOL.destroy(preloadId); }

    public static void destroyAll() { POOL.destroyAll(); }
}
