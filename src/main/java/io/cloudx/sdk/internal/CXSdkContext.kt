/*
 * Bundles every service an initialized SDK works with into one value. CXSdk stores it in the
 * Initialized state. Ad handles such as CXAdView and CXInterstitialAd read its config to validate
 * their ad unit and its manager factories to build managers. arbiterService, ilrdTracker and
 * neftaService are nullable, so code using them must handle their absence. As a data class it has
 * value equality and copy.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** Everything an initialized SDK holds (built by InitializationService). */
internal data class CXSdkContext(
    val config: Config,
    val configService: ConfigService,
    val adViewManagerFactory: AdViewManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val appOpenManagerFactory: AppOpenManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val nativeManagerFactory: NativeManagerFactory,
    val telemetryTracker: EventTelemetryTracker,
    val metricsTracker: MetricsTelemetryTracker,
    val privacyForwarder: PrivacyForwarder,
    val arbiterService: ArbiterService?,
    val ilrdTracker: IlrdTracker?,
    val realizedPriceStore: RealizedPriceStore,
    val realizedPriceFeed: RealizedPriceFeed,
    val neftaService: CXNeftaService?,
    val bidTokenCollector: BidTokenCollectionCoalescer,
) {
    /**
     * A second name for telemetryTracker returning the same instance; equality and copy see only
     * telemetryTracker, since this getter is not a constructor property.
     */
    val eventTelemetryTracker: EventTelemetryTracker get() = telemetryTracker
}
