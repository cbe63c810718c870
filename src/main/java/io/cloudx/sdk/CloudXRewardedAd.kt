package io.cloudx.sdk

import android.app.Activity

/** A Rewarded ad unit: load it, check it is ready, show it. */
interface CloudXRewardedAd : CloudXDestroyable {
    var listener: CloudXRewardedListener?
    var revenueListener: CloudXAdRevenueListener?

    fun load()
    fun show(activity: Activity, placement: String? = null, customData: String? = null)
    fun isAdReady(): Boolean
    fun setExtraParameter(key: String, value: Any?)
}
