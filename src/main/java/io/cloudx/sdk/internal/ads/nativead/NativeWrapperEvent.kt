/*
 * Closed set of native ad lifecycle events, each carrying the CloudXAd it concerns, so that a when
 * over these events can cover every case without an else branch.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

sealed class NativeWrapperEvent {
    data class Impression(val ad: CloudXAd) : NativeWrapperEvent()
    data class Click(val ad: CloudXAd) : NativeWrapperEvent()
    /**
     * The only event that also carries a CloudXError.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : NativeWrapperEvent()
    data class Closed(val ad: CloudXAd) : NativeWrapperEvent()
    data class Expired(val ad: CloudXAd) : NativeWrapperEvent()
    data class NativeAdLoaded(val ad: CloudXAd) : NativeWrapperEvent()
}
