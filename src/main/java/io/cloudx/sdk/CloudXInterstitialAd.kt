package io.cloudx.sdk

import android.app.Activity

/** A Interstitial ad unit: load it, check it is ready, show it. */
interface CloudXInterstitialAd : CloudXDestroyable {
    var listener: CloudXInterstitialListener?
    var revenueListener: CloudXAdRevenueListener?

    fun load()
    fun show(activity: Activity, placement: String? = null, customData: String? = null)
    fun isAdReady(): Boolean
    fun setExtraParameter(key: String, value: Any?)
}
