/*
 * Lists the events a rewarded ad wrapper can emit, each carrying the ad it concerns;
 * RewardedManager maps them to fullscreen events, handling Reward itself and dropping Load.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

sealed class RewardedWrapperEvent {
    data class Load(val ad: CloudXAd) : RewardedWrapperEvent()
    data class Show(val ad: CloudXAd) : RewardedWrapperEvent()
    data class Click(val ad: CloudXAd) : RewardedWrapperEvent()
    data class Hide(val ad: CloudXAd) : RewardedWrapperEvent()
    /**
     * The only variant carrying a reward payload.
     */
    data class Reward(val ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent()
    data class Impression(val ad: CloudXAd) : RewardedWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : RewardedWrapperEvent()
    data class Error(val ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent()
}
