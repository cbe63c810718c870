/*
 * Stand-in for the AppLovin mediator plug-in (a separate artifact wrapping the AppLovin MAX mediation
 * SDK, an ad service that can't be had here): the objects the SDK loads by name (MetadataProvider,
 * Initializer, InterstitialFactory, RewardedFactory) and their ads. Init needs an "sdkKey" in the
 * mediator's initData. A load fills unless Initializer.loadErrorCode is set (then no fill), paying
 * Initializer.revenueMicros per impression, and only above the load's floor. A show plays the whole
 * visit: displayed, impression, revenue paid, reward (rewarded: the attempt's adUnitData rewardAmount
 * and rewardLabel), hidden. Each init and load is printed.
 */
package io.cloudx.mediator.applovin

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams
import io.cloudx.sdk.toCloudXError

object MetadataProvider : CloudXMediatorMetadataProvider() {
    override val mediatorApiVersion: Int = 1
    override val mediatorVersion: String = "13.2.0.0"
    override val minimumSdkVersion: String = "4.7.0"
    override val minimumSdkVersionCode: Int = 4007000
    override val mediatorSdkVersion: String = "13.2.0"
}

object Initializer : CloudXMediatorInitializer() {
    /** Null: each load fills. Otherwise each load has no fill, with this code (e.g. 204). */
    @Volatile @JvmField var loadErrorCode: Int? = null
    /** What a filled ad pays per impression, in micro-dollars. */
    @Volatile @JvmField var revenueMicros: Long = 4_000L

    override fun initialize(params: CloudXMediatorInitParams) {
        if (params.serverExtras.getString("sdkKey").isNullOrBlank()) {
            params.listener.onInitializationFailed(
                CloudXErrorCode.MEDIATOR_INVALID_SERVER_EXTRAS.toCloudXError("AppLovin needs an sdkKey"), Bundle.EMPTY
            )
            return
        }
        println("AppLovin.initialize sdkKey=${params.serverExtras.getString("sdkKey")}")
        params.listener.onInitialized(Bundle.EMPTY)
    }
}

object InterstitialFactory : CloudXInterstitialMediatorFactory() {
    override fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator =
        InterstitialAd(MaxAd(CloudXAdFormat.INTERSTITIAL, params.serverExtras))
}

object RewardedFactory : CloudXRewardedMediatorFactory() {
    override fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator =
        RewardedAd(MaxAd(CloudXAdFormat.REWARDED, params.serverExtras))
}

/** One mediated ad for the attempt's AppLovin ad unit (its adUnitData adUnitId): it fills once and plays once. */
private class MaxAd(private val format: CloudXAdFormat, val serverExtras: Bundle) {
    var info: CloudXMediatorAdInfo? = null
    var shown = false

    /** Loads the ad: null when it fills, else the error it failed with. */
    fun load(params: CloudXMediatorLoadParams): CloudXError? {
        val revenue = Initializer.revenueMicros / 1_000_000.0
        val floor = params.floor?.floorRevenuePerImpressionUsd
        val code = Initializer.loadErrorCode
        val error = when {
            code != null -> CloudXErrorCode.MEDIATOR_NO_FILL.toCloudXError("AppLovin has no fill")
            floor != null && revenue <= floor -> CloudXErrorCode.MEDIATOR_NO_FILL.toCloudXError("AppLovin has no fill above $floor")
            else -> null
        }
        if (error == null) {
            info = CloudXMediatorAdInfo(format, null, "AppLovin", serverExtras.getString("adUnitId"), revenue, "exact", null)
        }
        println("AppLovin.load ${format.name} ${serverExtras.getString("adUnitId")} floor=${floor ?: "none"}: " + (error?.message ?: "filled at $revenue"))
        return error
    }

    fun isReady(): Boolean = info != null && !shown

    /** Takes the loaded ad for a show at this placement; null when it was shown already. */
    fun take(params: CloudXMediatorShowParams): CloudXMediatorAdInfo? {
        val loaded = info ?: throw IllegalStateException("AppLovin ad not loaded")
        if (shown) return null
        shown = true
        return loaded.copy(placement = params.placement)
    }

    fun notReady(): CloudXError = CloudXErrorCode.MEDIATOR_AD_NOT_READY.toCloudXError("AppLovin ad already shown")
}

private class InterstitialAd(private val ad: MaxAd) : CloudXInterstitialMediator() {
    private var listener: CloudXInterstitialMediatorListener? = null

    override fun load(params: CloudXMediatorLoadParams) {
        val error = ad.load(params)
        if (error == null) listener?.onAdLoaded(ad.info!!, Bundle.EMPTY) else listener?.onAdLoadFailed(error, Bundle.EMPTY)
    }

    override fun show(params: CloudXMediatorShowParams) {
        val l = listener
        val info = ad.take(params) ?: return run { l?.onAdDisplayFailed(ad.info!!, ad.notReady(), Bundle.EMPTY) }
        l?.onAdDisplayed(info, Bundle.EMPTY)
        l?.onAdImpression(info, Bundle.EMPTY)
        l?.onAdRevenuePaid(info, Bundle.EMPTY)
        l?.onAdHidden(info, Bundle.EMPTY)
    }

    override fun isAdReady(): Boolean = ad.isReady()
    override fun getListener(): CloudXInterstitialMediatorListener? = listener
    override fun setListener(listener: CloudXInterstitialMediatorListener?) { this.listener = listener }
    override fun destroy() { listener = null }
}

private class RewardedAd(private val ad: MaxAd) : CloudXRewardedMediator() {
    private var listener: CloudXRewardedMediatorListener? = null

    override fun load(params: CloudXMediatorLoadParams) {
        val error = ad.load(params)
        if (error == null) listener?.onAdLoaded(ad.info!!, Bundle.EMPTY) else listener?.onAdLoadFailed(error, Bundle.EMPTY)
    }

    override fun show(params: CloudXMediatorShowParams) {
        val l = listener
        val info = ad.take(params) ?: return run { l?.onAdDisplayFailed(ad.info!!, ad.notReady(), Bundle.EMPTY) }
        val reward = object : CloudXReward {
            override val amount: Int = ad.serverExtras.getInt("rewardAmount")
            override val label: String = ad.serverExtras.getString("rewardLabel").orEmpty()
            override fun toString(): String = "$amount $label"
        }
        l?.onAdDisplayed(info, Bundle.EMPTY)
        l?.onAdImpression(info, Bundle.EMPTY)
        l?.onAdRevenuePaid(info, Bundle.EMPTY)
        l?.onUserRewarded(info, reward, Bundle.EMPTY)
        l?.onAdHidden(info, Bundle.EMPTY)
    }

    override fun isAdReady(): Boolean = ad.isReady()
    override fun getListener(): CloudXRewardedMediatorListener? = listener
    override fun setListener(listener: CloudXRewardedMediatorListener?) { this.listener = listener }
    override fun destroy() { listener = null }
}
