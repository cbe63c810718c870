/*
 * Declares the interstitial wrapper type and the events it emits. InterstitialManager maps these
 * events onto the shared fullscreen events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/** A loaded interstitial (a network's or CloudX's) as the manager drives it. */
internal interface InterstitialWrapper : FullscreenAdWrapper<InterstitialWrapperEvent>

/**
 * Every event carries the CloudXAd it concerns, and only Error also carries a CloudXError. A new
 * subclass must also get a branch in InterstitialManager's mapping, because that when expression
 * has no else branch.
 */
internal sealed class InterstitialWrapperEvent {
    data class Load(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Show(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Hide(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Impression(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Click(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Error(val ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent()
}
