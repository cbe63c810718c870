/*
 * Lets an interstitial adapter serve an app-open placement. InterstitialBackedAppOpenAdapter
 * passes every call and both thread requirements through to the interstitial adapter it wraps, so
 * an app-open load or show behaves exactly as that interstitial's would. FailedInterstitialAdapter
 * fills the place of an adapter that cannot serve: each load or show reports its fixed error to
 * its listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/** Serves an app-open placement with a network's (or CloudX's) interstitial adapter. */
internal class InterstitialBackedAppOpenAdapter(
    private val interstitialAdapter: CloudXInterstitialAdapter,
) : CloudXAppOpenAdapter() {
    /**
     * These are getters, so each read asks the wrapped adapter again, and the app-open load and
     * show run on whichever thread that adapter requires at that moment.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement get() = interstitialAdapter.loadThreadRequirement
    override val showThreadRequirement: CloudXAdapterThreadRequirement get() = interstitialAdapter.showThreadRequirement

    override fun load(params: CloudXAdapterLoadParams) = interstitialAdapter.load(params)
    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()
    override fun show(params: CloudXAdapterShowParams) = interstitialAdapter.show(params)
    override fun destroy() = interstitialAdapter.destroy()
}

/** The adapter used when no network can serve the bid: every load fails with [error]. */
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError,
) : CloudXInterstitialAdapter() {
    /**
     * The error reaches the listener inside the load call itself, with no attempt to fetch
     * anything, and isAdReady stays false, so this adapter can never become ready.
     */
    override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(error, null)
    override fun isAdReady(): Boolean = false
    override fun show(params: CloudXAdapterShowParams) = listener.onAdError(error, null)
    override fun destroy() = Unit
}
