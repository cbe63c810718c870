/*
 * Builds the concrete parameter objects the SDK hands to adapters for init, bid extras, privacy,
 * load, show and each ad format. Most builders return an anonymous object that extends the private
 * BaseParams and implements the public interface. Context, extras, logger and version therefore
 * come from one place, and each builder adds only its format's fields. Privacy, rewarded and
 * native use named implementations instead. Each call creates a new logger for its tag.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

/**
 * Handed to adapters as sdkVersion and sdkVersionCode through BaseParams; 4007000 lines up with
 * 4.7.0 read as 4, 007 and 000.
 */
internal const val SDK_VERSION = "4.7.0"
internal const val SDK_VERSION_CODE = 4007000

/**
 * Builds the params the SDK hands to adapters. Each adapter gets a logger under [logTag].
 */
internal object AdapterParamsFactory {

    /**
     * Privacy params come from PrivacyParamsImpl, not BaseParams, and the logger is made here from
     * logTag.
     */
    fun createPrivacyParams(context: Context, settings: CloudXAdapterPrivacySettings, logTag: String): CloudXAdapterPrivacyParams =
        PrivacyParamsImpl(context, settings, CXLogger.forComponent(logTag))

    /**
     * A null serverExtras becomes an empty Bundle, so adapters never see null here; init calls
     * carry no local extras.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle?,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        logTag: String = "AdapterInitializer",
    ): CloudXAdapterInitParams = object : BaseParams(context, serverExtras ?: Bundle(), emptyMap(), logTag), CloudXAdapterInitParams {
        override val testMode = testMode
        override val listener = listener
    }

    /**
     * loggerNamespace plays the logTag role here and has no default, unlike createInitParams; the
     * public format is mapped by name through toAdapterAdFormat.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        format: CloudXAdFormat,
        bundle: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        loggerNamespace: String,
    ): CloudXAdapterBidExtrasParams = object : BaseParams(context, bundle, emptyMap(), loggerNamespace), CloudXAdapterBidExtrasParams {
        override val adUnitId = adUnitId
        override val format = format.toAdapterAdFormat()
        override val listener = listener
    }

    /**
     * Load params carry no data; each call returns a new empty object.
     */
    fun createLoadParams(): CloudXAdapterLoadParams = object : CloudXAdapterLoadParams {}

    /**
     * Show params hold only the activity and do not extend BaseParams, so they have no logger,
     * extras or version.
     */
    fun createShowParams(activity: Activity): CloudXAdapterShowParams = object : CloudXAdapterShowParams {
        override val activity = activity
    }

    /**
     * The interstitial, app-open and ad-view builders share one pattern: BaseParams supplies the
     * common fields and the anonymous object adds ad unit id, markup and typed listener.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXInterstitialAdapterListener,
        logTag: String,
    ): CloudXInterstitialAdapterParams = object : BaseParams(context, serverExtras, localExtras, logTag), CloudXInterstitialAdapterParams {
        override val adUnitId = adUnitId
        override val adm = adm
        override val listener = listener
    }

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXAppOpenAdapterListener,
        logTag: String,
    ): CloudXAppOpenAdapterParams = object : BaseParams(context, serverExtras, localExtras, logTag), CloudXAppOpenAdapterParams {
        override val adUnitId = adUnitId
        override val adm = adm
        override val listener = listener
    }

    /**
     * Rewarded and native go through named implementations that take an already-made logger
     * instead of extending BaseParams; the reward is handed to RewardedParamsImpl with the rest.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        logTag: String,
    ): CloudXRewardedAdapterParams =
        RewardedParamsImpl(context, adUnitId, adm, serverExtras, localExtras, reward, listener, CXLogger.forComponent(logTag))

    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
        logTag: String,
    ): CloudXNativeAdAdapterParams =
        NativeParamsImpl(context, adUnitId, adm, serverExtras, localExtras, listener, CXLogger.forComponent(logTag))

    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        logTag: String,
    ): CloudXAdViewAdapterParams = object : BaseParams(context, serverExtras, localExtras, logTag), CloudXAdViewAdapterParams {
        override val adUnitId = adUnitId
        override val adm = adm
        // Tells the adapter the slot in dp, for example 320 by 50 or 300 by 250.
        override val adViewSize = adViewSize
        override val listener = listener
    }

    /**
     * Supplies the members CloudXAdapterParams declares, so an anonymous object that extends this
     * and implements that interface satisfies those vals with these same-named properties and
     * lists only its extra fields.
     */
    private abstract class BaseParams(
        val context: Context,
        val serverExtras: Bundle,
        val localExtras: Map<String, Any>,
        logTag: String,
    ) {
        /**
         * Built once per params object at construction, so every log call through that object uses
         * the same tag.
         */
        val logger: CloudXLogger = CXLogger.forComponent(logTag)
        val sdkVersion: String get() = SDK_VERSION
        val sdkVersionCode: Int get() = SDK_VERSION_CODE
    }
}

/** The adapter-side name of a public ad format. */
internal fun CloudXAdFormat.toAdapterAdFormat(): CloudXAdapterAdFormat = when (name) {
    // Matches on the enum name rather than the value, so any format whose name is not among these
    // five maps to APP_OPEN.
    CloudXAdFormat.BANNER.name -> CloudXAdapterAdFormat.BANNER
    CloudXAdFormat.MREC.name -> CloudXAdapterAdFormat.MREC
    CloudXAdFormat.INTERSTITIAL.name -> CloudXAdapterAdFormat.INTERSTITIAL
    CloudXAdFormat.REWARDED.name -> CloudXAdapterAdFormat.REWARDED
    CloudXAdFormat.NATIVE.name -> CloudXAdapterAdFormat.NATIVE
    else -> CloudXAdapterAdFormat.APP_OPEN
}
