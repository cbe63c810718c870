/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds and FullScreenAd):
 * the viewer earns the ad's reward while it is shown.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    public RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
