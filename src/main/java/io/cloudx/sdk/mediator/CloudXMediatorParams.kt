/*
 * Interfaces for what the SDK hands a mediator adapter. CloudXMediatorParams holds the shared
 * context, extras, logger and versions, and the init, privacy and per-format interfaces extend it.
 * The load and show params stand alone and carry only the floor, or the activity, placement and
 * custom data, so an implementation has to combine them with a base type.
 */
package io.cloudx.sdk.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXLogger

/** What every call into a mediator carries. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorParams {
    val context: Context
    val serverExtras: Bundle
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
    /**
     * Server extras arrive as a Bundle, while local extras are a map of values of any type.
     */
    val localExtras: Map<String, Any>
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorInitParams : CloudXMediatorParams {
    val testMode: Boolean
    val listener: CloudXMediatorInitListener
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorPrivacyParams : CloudXMediatorParams {
    val settings: CloudXMediatorPrivacySettings
}

/** The privacy signals: the resolved values and the ones the publisher set by hand. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorPrivacySettings {
    /**
     * Each signal is nullable, so an unknown value stays distinct from an explicit false.
     */
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
}

/** A load may carry a price floor the mediator's fill must beat. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorLoadParams {
    /**
     * Null means the load carries no floor.
     */
    val floor: CloudXMediatorFloor?
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CloudXMediatorFloor(val floorRevenuePerImpressionUsd: Double)

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorShowParams {
    val activity: Activity
    val placement: String?
    val customData: String?
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}
