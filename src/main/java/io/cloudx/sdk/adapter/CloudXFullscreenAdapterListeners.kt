/*
 * Declares the events fullscreen ad adapters raise, each with an optional Bundle defaulting to
 * null; errors arrive through the inherited CloudXAdapterErrorListener, and the interstitial and
 * app-open listeners add nothing.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXReward

/** Events of a fullscreen ad adapter. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXFullscreenAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(bundle: Bundle? = null)
    fun onAdDisplayed(bundle: Bundle? = null)
    fun onAdImpression(bundle: Bundle? = null)
    fun onAdClicked(bundle: Bundle? = null)
    fun onAdHidden(bundle: Bundle? = null)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialAdapterListener : CloudXFullscreenAdapterListener

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenAdapterListener : CloudXFullscreenAdapterListener

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedAdapterListener : CloudXFullscreenAdapterListener {
    /**
     * Only rewarded adapters report a granted reward.
     */
    fun onUserRewarded(reward: CloudXReward, bundle: Bundle? = null)
}
