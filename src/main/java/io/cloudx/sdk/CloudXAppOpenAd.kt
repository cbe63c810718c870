package io.cloudx.sdk

import android.app.Activity

/** A AppOpen ad unit: load it, check it is ready, show it. */
interface CloudXAppOpenAd : CloudXDestroyable {
    var listener: CloudXAppOpenListener?
    var revenueListener: CloudXAdRevenueListener?

    fun load()
    fun show(activity: Activity, placement: String? = null, customData: String? = null)
    fun isAdReady(): Boolean
    fun setExtraParameter(key: String, value: Any?)
}
