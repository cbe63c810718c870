/*
 * Callbacks a rewarded mediator uses to report the load, display, click, impression and revenue
 * events of its ad.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedMediatorListener {

    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    /**
     * The one callback beyond the interstitial set; it hands over the CloudXReward earned, along
     * with adInfo and extras.
     */
    fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle)
}
