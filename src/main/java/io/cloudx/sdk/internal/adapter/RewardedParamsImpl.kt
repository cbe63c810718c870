/*
 * Holds the fixed inputs for one rewarded ad adapter: markup, extras, listener, logger and the
 * CloudXReward passed in. Version name and code are getters over the package-level SDK_VERSION and
 * SDK_VERSION_CODE constants, so every read returns them.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal class RewardedParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val reward: CloudXReward,
    override val listener: CloudXRewardedAdapterListener,
    override val logger: CloudXLogger,
) : CloudXRewardedAdapterParams
{

    override val sdkVersion: String
        get() = SDK_VERSION

    override val sdkVersionCode: Int
        get() = SDK_VERSION_CODE
}
