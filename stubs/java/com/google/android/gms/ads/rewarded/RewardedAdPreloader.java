/* Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds and Preloader). */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.Preloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public class RewardedAdPreloader {
    private static final Preloader<RewardedAd> POOL = new Preloader<>(RewardedAd::new);

    public static boolean start(String preloadId, PreloadConfiguration config, PreloadCallbackV2 callback) {
        return POOL.start(preloadId, config, callback);
    }

    public static boolean isAdAvailable(String preloadId) { return POOL.isAdAvailable(preloadId); }

    public static RewardedAd pollAd(String preloadId) { return POOL.pollAd(preloadId); }

    public static boolean destroy(String preloadId) { return POOL.destroy(preloadId); }

    public static void destroyAll() { POOL.destroyAll(); }
}
