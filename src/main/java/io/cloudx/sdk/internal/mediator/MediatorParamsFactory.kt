package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

/**
 * Factory for creating mediator parameter objects with automatic logger creation.
 */
internal object MediatorParamsFactory {

    /**
     * Creates initialization parameters with logger.
     *
     * @param context Application context.
     * @param serverExtras Server configuration extras.
     * @param debug Debug mode flag.
     * @param listener Initialization completion listener.
     * @param component Component name used for the logger.
     * @return CloudXMediatorInitParams with configured logger.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        debug: Boolean,
        listener: CloudXMediatorInitListener,
        component: String,
    ): CloudXMediatorInitParams = InitParams(
        context = context,
        serverExtras = serverExtras,
        testMode = debug,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    /**
     * Creates privacy parameters with logger.
     *
     * @param context Application context.
     * @param settings Privacy settings.
     * @param component Component name used for the logger.
     * @return CloudXMediatorPrivacyParams with configured logger.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXMediatorPrivacySettings,
        component: String,
    ): CloudXMediatorPrivacyParams = PrivacyParams(
        context = context,
        settings = settings,
        logger = CXLogger.forComponent(component),
    )

    /**
     * Creates interstitial parameters with logger.
     *
     * @param context Application context.
     * @param adUnitId Ad unit identifier.
     * @param serverExtras Server configuration extras.
     * @param component Component name used for the logger.
     * @return CloudXInterstitialMediatorParams with configured logger.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXInterstitialMediatorParams = InterstitialParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Creates rewarded parameters with logger.
     *
     * @param context Application context.
     * @param adUnitId Ad unit identifier.
     * @param serverExtras Server configuration extras.
     * @param component Component name used for the logger.
     * @return CloudXRewardedMediatorParams with configured logger.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXRewardedMediatorParams = RewardedParams(
        context = context,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Creates load parameters optionally including a floor price.
     *
     * @param floor Floor price when enabled, null if disabled.
     * @return CloudXMediatorLoadParams with the floor information.
     */
    fun createLoadParams(floor: CloudXMediatorFloor? = null): CloudXMediatorLoadParams = LoadParams(floor = floor)

    /**
     * Creates show parameters with activity, placement and custom data.
     *
     * @param activity Activity from which the ad is shown.
     * @param placement Publisher placement or null.
     * @param customData Publisher custom data or null.
     * @return CloudXMediatorShowParams configured for the provided activity.
     */
    fun createShowParams(activity: Activity, placement: String?, customData: String?): CloudXMediatorShowParams =
        ShowParams(activity = activity, placement = placement, customData = customData)
}
