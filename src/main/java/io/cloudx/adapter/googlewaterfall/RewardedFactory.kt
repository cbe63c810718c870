/*
 * Builds a new GoogleWaterfallRewardedAdapter from each set of rewarded parameters that the SDK
 * passes in.
 */
package io.cloudx.adapter.googlewaterfall

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Keep
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * Unlike the native factory, no context is passed on. The reward configuration reaches the
     * adapter as rewardConfig.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        GoogleWaterfallRewardedAdapter(
            adm = params.adm,
            serverExtras = params.serverExtras,
            rewardConfig = params.reward,
            publicListener = params.listener,
            logger = params.logger,
        )
}
