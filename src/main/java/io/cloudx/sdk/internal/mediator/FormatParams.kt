package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

/** Interstitial factory params handed to a mediator. */
internal class InterstitialParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXInterstitialMediatorParams

/** Rewarded factory params handed to a mediator. */
internal class RewardedParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXRewardedMediatorParams
