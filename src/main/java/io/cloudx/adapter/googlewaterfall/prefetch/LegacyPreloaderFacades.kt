package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.appopen.AppOpenAdPreloader
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade

/** Real-GMA facade for `InterstitialAdPreloader`. */
internal fun interstitialPreloaderFacade(): GmaPreloaderFacade = LegacyPreloaderFacade(
    startFn = { id, cfg, cb -> InterstitialAdPreloader.start(id, cfg, cb) },
    isAdAvailableFn = { InterstitialAdPreloader.isAdAvailable(it) },
    pollFn = { InterstitialAdPreloader.pollAd(it) },
    destroyFn = { InterstitialAdPreloader.destroy(it) },
    destroyAllFn = { InterstitialAdPreloader.destroyAll() },
)

/** Real-GMA facade for `RewardedAdPreloader`. */
internal fun rewardedPreloaderFacade(): GmaPreloaderFacade = LegacyPreloaderFacade(
    startFn = { id, cfg, cb -> RewardedAdPreloader.start(id, cfg, cb) },
    isAdAvailableFn = { RewardedAdPreloader.isAdAvailable(it) },
    pollFn = { RewardedAdPreloader.pollAd(it) },
    destroyFn = { RewardedAdPreloader.destroy(it) },
    destroyAllFn = { RewardedAdPreloader.destroyAll() },
)

/** Real-GMA facade for `AppOpenAdPreloader`. */
internal fun appOpenPreloaderFacade(): GmaPreloaderFacade = LegacyPreloaderFacade(
    startFn = { id, cfg, cb -> AppOpenAdPreloader.start(id, cfg, cb) },
    isAdAvailableFn = { AppOpenAdPreloader.isAdAvailable(it) },
    pollFn = { AppOpenAdPreloader.pollAd(it) },
    destroyFn = { AppOpenAdPreloader.destroy(it) },
    destroyAllFn = { AppOpenAdPreloader.destroyAll() },
)
