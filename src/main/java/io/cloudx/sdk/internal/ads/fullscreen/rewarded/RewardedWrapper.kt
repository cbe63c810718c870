package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/** A loaded rewarded ad as the manager drives it. */
internal interface RewardedWrapper : FullscreenAdWrapper<RewardedWrapperEvent>
