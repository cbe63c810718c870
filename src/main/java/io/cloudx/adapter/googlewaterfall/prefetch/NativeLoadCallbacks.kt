package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Callback bundle for the `AdLoader` native path.
 */
internal interface NativeLoadCallbacks {
    /** Delivers the loaded [NativeAd]. */
    fun onNativeLoaded(ad: NativeAd)

    /** Forwarded from `AdListener.onAdFailedToLoad`. */
    fun onFailed(errorCode: Int, info: ResponseInfo?)

    /** Forwarded from `AdListener.onAdImpression`. */
    fun onImpression()

    /** Forwarded from `AdListener.onAdClicked`. */
    fun onClick()
}
