/*
 * Wraps an app open listener so it can be passed wherever an interstitial listener is expected,
 * letting interstitial-style ad code report to app open callers. Each of the six callbacks passes
 * its extras, and for errors the error too, unchanged to the wrapped listener. The wrapper keeps
 * no state and filters nothing.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Adapts an app open listener to the interstitial listener interface by forwarding every callback.
 */

internal fun asInterstitialAdapterListener(
    appOpenListener: CloudXAppOpenAdapterListener
) = object : CloudXInterstitialAdapterListener {

    override fun onAdLoaded(extras: Bundle?) {
        appOpenListener.onAdLoaded(extras)
    }

    override fun onAdDisplayed(extras: Bundle?) {
        appOpenListener.onAdDisplayed(extras)
    }

    override fun onAdImpression(extras: Bundle?) {
        appOpenListener.onAdImpression(extras)
    }

    override fun onAdClicked(extras: Bundle?) {
        appOpenListener.onAdClicked(extras)
    }

    override fun onAdHidden(extras: Bundle?) {
        appOpenListener.onAdHidden(extras)
    }

    override fun onAdError(error: CloudXError, extras: Bundle?) {
        appOpenListener.onAdError(error, extras)
    }
}
