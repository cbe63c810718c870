/*
 * Describes and resolves the adapter objects behind each configured ad network.
 * AdapterFactoryResolver builds one map per adapter role. For each needed network that has a
 * package prefix, it loads the class named by the prefix plus that role's suffix and keeps it only
 * if it casts to the role's interface. The resulting AdapterFactories also carries
 * RendererFactories, which point at the SDK's own banner, interstitial and rewarded renderers
 * whichever networks were found.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/** A collected bid token: the extras a network's provider returned. */
internal typealias BidToken = Bundle

/** The SDK's own renderers for CloudX bids. */
internal class RendererFactories {
    val banner = CloudXRendererAdViewFactory
    val interstitial = CloudXRendererInterstitialFactory
    val rewarded = CloudXRendererRewardedFactory
}

/** The adapter objects found for the configured bidders, by network. */
internal data class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer> = emptyMap(),
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap(),
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory> = emptyMap(),
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory> = emptyMap(),
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory> = emptyMap(),
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory> = emptyMap(),
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory> = emptyMap(),
) {
    /**
     * Declared in the class body, so it takes no part in the data class's equals, hashCode,
     * toString or copy, and each instance creates its own RendererFactories.
     */
    val renderer: RendererFactories = RendererFactories()
}

/**
 * Finds each needed network's adapter objects by reflection: `io.cloudx.adapter.<prefix>.`
 * Initializer, BidRequestExtrasProvider, InterstitialFactory, RewardedFactory, AppOpenFactory,
 * AdViewFactory and NativeFactory. A network without adapter classes is skipped.
 */
internal class AdapterFactoryResolver(
    private val loadObject: (String, MetricsTelemetryTracker?) -> Any? = { className, tracker ->
        AdapterObjectLoader.load(className, CXLogger.forComponent("AdapterFactoryResolver"), tracker)
    },
) {
    // The seven roles are looked up independently, so a network can have some roles and lack
    // others. For example, a network with only an InterstitialFactory class appears in
    // interstitials alone.
    fun resolveAdapterFactories(needed: Set<AdNetwork>, metricsTracker: MetricsTelemetryTracker?): CXResult<AdapterFactories> = try {
        // A network whose toAdapterPackagePrefix is null is skipped. A loaded object of the wrong
        // type fails the safe cast and is dropped, so neither ends up in the map.
        fun <T> find(suffix: String, cast: (Any?) -> T?): Map<AdNetwork, T> = needed.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            // The loader gets the full class name and the metrics tracker; whatever it returns,
            // null included, goes through cast.
            cast(loadObject(prefix + suffix, metricsTracker))?.let { network to it }
        }.toMap()

        CXResult.Success(
            AdapterFactories(
                initializers = find("Initializer") { it as? CloudXAdapterInitializer },
                adapterBidRequestExtrasProviders = find("BidRequestExtrasProvider") { it as? CloudXAdapterBidRequestExtrasProvider },
                interstitials = find("InterstitialFactory") { it as? CloudXInterstitialAdapterFactory },
                rewardedAds = find("RewardedFactory") { it as? CloudXRewardedAdapterFactory },
                appOpens = find("AppOpenFactory") { it as? CloudXAppOpenAdapterFactory },
                banners = find("AdViewFactory") { it as? CloudXAdViewAdapterFactory },
                nativeAds = find("NativeFactory") { it as? CloudXNativeAdAdapterFactory },
            )
        )
    } catch (e: Exception) {
        // An Exception thrown during any lookup fails the whole resolution with INTERNAL_ERROR,
        // and the maps already built are discarded.
        CloudXErrorCode.INTERNAL_ERROR.toFailure("Adapter resolution failed: ${e.message}", e)
    }
}
