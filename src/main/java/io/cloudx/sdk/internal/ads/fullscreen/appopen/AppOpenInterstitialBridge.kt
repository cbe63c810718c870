/*
 * Adapts an app-open listener to the interstitial listener interface by delegating each of the six
 * callbacks with the same arguments, so code driving an interstitial listener reports into
 * app-open handling.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * App-open and interstitial use the same adapter callback contract.
 *
 * Exposes an app-open listener as an interstitial listener by forwarding every callback.
 */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener =
  object : CloudXInterstitialAdapterListener {
    override fun onAdLoaded(bundle: Bundle?) {
      // The labelled this names the receiver app-open listener; a plain this would be the
      // anonymous object and recurse.
      this@asInterstitialAdapterListener.onAdLoaded(bundle)
    }

    override fun onAdDisplayed(bundle: Bundle?) {
      this@asInterstitialAdapterListener.onAdDisplayed(bundle)
    }

    override fun onAdImpression(bundle: Bundle?) {
      this@asInterstitialAdapterListener.onAdImpression(bundle)
    }

    override fun onAdClicked(bundle: Bundle?) {
      this@asInterstitialAdapterListener.onAdClicked(bundle)
    }

    override fun onAdHidden(bundle: Bundle?) {
      this@asInterstitialAdapterListener.onAdHidden(bundle)
    }

    override fun onAdError(error: CloudXError, bundle: Bundle?) {
      this@asInterstitialAdapterListener.onAdError(error, bundle)
    }
  }
