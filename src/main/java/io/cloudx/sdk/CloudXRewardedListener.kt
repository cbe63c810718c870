package io.cloudx.sdk

/** Full-screen ad callbacks, plus the reward callback for rewarded ads. */
interface CloudXRewardedListener : CloudXFullscreenAdListener {
    /**
     * Rewarded-only addition; every other callback comes from CloudXFullscreenAdListener.
     */
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}
