/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): the buffer behind the stand-in's
 * InterstitialAdPreloader, RewardedAdPreloader and AppOpenAdPreloader. start() fills the buffer
 * (each load fills or fails as told); pollAd() takes the oldest ad and loads a new one in its place.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class Preloader<T extends FullScreenAd> {
    private final Function<String, T> create;
    private final Map<String, Entry<T>> entries = new HashMap<>();

    private static final class Entry<T> {
        final PreloadConfiguration config;
        final PreloadCallbackV2 callback;
        final ArrayDeque<T> buffer = new ArrayDeque<>();

        Entry(PreloadConfiguration config, PreloadCallbackV2 callback) {
            this.config = config;
            this.callback = callback;
        }
    }

    public Preloader(Function<String, T> create) {
        this.create = create;
    }

    public synchronized boolean start(String preloadId, PreloadConfiguration config, PreloadCallbackV2 callback) {
        if (entries.containsKey(preloadId)) return false;
        Entry<T> entry = new Entry<>(config, callback);
        entries.put(preloadId, entry);
        fill(preloadId, entry);
        return true;
    }

    public synchronized boolean isAdAvailable(String preloadId) {
        Entry<T> entry = entries.get(preloadId);
        return entry != null && !entry.buffer.isEmpty();
    }

    public synchronized T pollAd(String preloadId) {
        Entry<T> entry = entries.get(preloadId);
        if (entry == null) return null;
        T ad = entry.buffer.poll();
        if (entry.buffer.isEmpty()) entry.callback.onAdsExhausted(preloadId);
        fill(preloadId, entry);
        return ad;
    }

    public synchronized boolean destroy(String preloadId) {
        return entries.remove(preloadId) != null;
    }

    public synchronized void destroyAll() {
        entries.clear();
    }

    /**
     * This stub loads on the caller's thread, so preload callbacks run before start or pollAd
     * returns, whereas the SDK's preloaders load in the background.
     */
    private void fill(String preloadId, Entry<T> entry) {
        while (entry.buffer.size() < Math.max(1, entry.config.getBufferSize())) {
            LoadAdError error = MobileAds.nextLoadError(entry.config.getAdUnitId());
            if (error != null) {
                entry.callback.onAdFailedToPreload(preloadId, error);
                return;
            }
            T ad = create.apply(entry.config.getAdUnitId());
            entry.buffer.add(ad);
            entry.callback.onAdPreloaded(preloadId, ad.getResponseInfo());
        }
    }
}
