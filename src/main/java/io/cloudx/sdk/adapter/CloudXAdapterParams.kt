/*
 * Declares the parameter shapes the SDK passes into network adapters. Init, bid-extras, privacy
 * and per-ad shapes all extend the shared base of context, logger, SDK version and the two extras
 * maps. Init, bid-extras and privacy calls add their own listener or settings. Per-ad factories
 * get the ad unit id, the markup and a listener typed to their format through the generic
 * CloudXAdAdapterParams. Load params carry nothing and show params carry only an activity, so
 * neither extends the base.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXLogger

/** What every call into an adapter carries. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterParams {
    val context: Context
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
    /**
     * serverExtras is a Bundle and localExtras a map of Any; AdapterParamsFactory fills
     * localExtras with an empty map for init and bid-extras calls.
     */
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterInitParams : CloudXAdapterParams {
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterBidExtrasParams : CloudXAdapterParams {
    val adUnitId: String
    val format: CloudXAdapterAdFormat
    val listener: CloudXAdapterBidExtrasListener
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterPrivacyParams : CloudXAdapterParams {
    val settings: CloudXAdapterPrivacySettings
}

/** The privacy signals: the resolved values and the ones the publisher set by hand. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterPrivacySettings {
    /**
     * Each of the four is nullable, so a signal can be unknown as well as true or false.
     */
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
}

/**
 * Marker with no members; AdapterParamsFactory.createLoadParams returns an empty anonymous object
 * of this type.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterLoadParams

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterShowParams {
    val activity: android.app.Activity
}

/** What an ad adapter factory gets for one bid: the ad unit, the markup and the listener. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdAdapterParams<L> : CloudXAdapterParams {
    val adUnitId: String
    val adm: String
    /**
     * L fixes the listener type per format, so each sub-interface below only names its listener.
     */
    val listener: L
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialAdapterParams : CloudXAdAdapterParams<CloudXInterstitialAdapterListener>

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenAdapterParams : CloudXAdAdapterParams<CloudXAppOpenAdapterListener>

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedAdapterParams : CloudXAdAdapterParams<CloudXRewardedAdapterListener> {
    /**
     * Only the rewarded shape carries a reward; its listener's onUserRewarded takes the same
     * CloudXReward type.
     */
    val reward: io.cloudx.sdk.CloudXReward
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdAdapterParams : CloudXAdAdapterParams<CloudXNativeAdAdapterListener>

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterParams : CloudXAdAdapterParams<CloudXAdViewAdapterListener> {
    /**
     * The slot size in dp, such as 320 by 50 for standard or 300 by 250 for MREC.
     */
    val adViewSize: CloudXAdViewSize
}
