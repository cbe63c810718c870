/*
 * Shared fixtures for the adapter tests. adapterObject fetches an object's INSTANCE field by
 * reflection. The Events subclasses implement the adapter listener interfaces by appending one
 * text line per callback. The Params classes fill the SDK parameter interfaces with fixed test
 * values. A test builds a listener, wraps it with a server-extras Bundle (often from bundleOf) in
 * a Params object, passes that to an adapter from adapterObject, and then compares the lines list
 * with the expected callback sequence. TestLogger prints to standard output, so adapter logging
 * shows up in the test run.
 */
package io.cloudx.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/** Loads an adapter object by class name, as the SDK does. */
fun adapterObject(className: String): Any = Class.forName(className).getField("INSTANCE").get(null)

/**
 * Each level prints a one-letter prefix. Only e appends the throwable; the other levels drop it.
 */
object TestLogger : CloudXLogger {
    override fun v(message: String, throwable: Throwable?) = println("V $message")
    override fun d(message: String, throwable: Throwable?) = println("D $message")
    override fun i(message: String, throwable: Throwable?) = println("I $message")
    override fun w(message: String, throwable: Throwable?) = println("W $message")
    override fun e(message: String, throwable: Throwable?) = println("E $message ${throwable ?: ""}")
}

/** Records adapter events as lines, e.g. "loaded", "impression", "error:ADAPTER_NO_FILL". */
open class Events {
    /**
     * Lines are kept in callback order, duplicates included, so tests can check the exact
     * sequence.
     */
    val lines = mutableListOf<String>()
    /**
     * Keyed by line text, so a repeated line keeps only its last bundle, and lines added without a
     * bundle map to null.
     */
    val bundles = mutableMapOf<String, Bundle?>()

    fun add(line: String, bundle: Bundle? = null) {
        lines += line
        bundles[line] = bundle
    }

    /**
     * Records the prefix and the enum constant name, e.g. "error:ADAPTER_NO_FILL"; the error's
     * message is not kept.
     */
    fun fail(prefix: String, error: CloudXError) = add("$prefix:${error.code.name}")
}

/**
 * One class serves all three fullscreen listener interfaces, because their shared callbacks have
 * identical signatures.
 */
class FullscreenEvents : Events(), CloudXInterstitialAdapterListener, CloudXAppOpenAdapterListener, CloudXRewardedAdapterListener {
    override fun onAdLoaded(bundle: Bundle?) = add("loaded", bundle)
    override fun onAdDisplayed(bundle: Bundle?) = add("displayed", bundle)
    override fun onAdImpression(bundle: Bundle?) = add("impression", bundle)
    override fun onAdClicked(bundle: Bundle?) = add("clicked", bundle)
    override fun onAdHidden(bundle: Bundle?) = add("hidden", bundle)
    /**
     * With amount 5 and label "coins" the line is "rewarded:5 coins".
     */
    override fun onUserRewarded(reward: CloudXReward, bundle: Bundle?) = add("rewarded:${reward.amount} ${reward.label}", bundle)
    override fun onAdError(error: CloudXError, bundle: Bundle?) = fail("error", error)
}

class AdViewEvents : Events(), CloudXAdViewAdapterListener {
    var view: View? = null
    /**
     * Keeps the loaded view so a test can attach or inspect it after the load.
     */
    override fun onAdLoaded(adView: View, bundle: Bundle?) { view = adView; add("loaded", bundle) }
    override fun onAdDisplayed(bundle: Bundle?) = add("displayed", bundle)
    override fun onAdImpression(bundle: Bundle?) = add("impression", bundle)
    override fun onAdClicked(bundle: Bundle?) = add("clicked", bundle)
    override fun onAdHidden(bundle: Bundle?) = add("hidden", bundle)
    override fun onAdError(error: CloudXError, bundle: Bundle?) = fail("error", error)
}

class NativeEvents : Events(), CloudXNativeAdAdapterListener {
    var nativeAd: CloudXNativeAd? = null
    /**
     * Keeps the loaded native ad so a test can register views on it and read its fields.
     */
    override fun onNativeAdLoaded(ad: CloudXNativeAd, bundle: Bundle?) { nativeAd = ad; add("loaded", bundle) }
    override fun onAdImpression(bundle: Bundle?) = add("impression", bundle)
    override fun onAdClicked(bundle: Bundle?) = add("clicked", bundle)
    override fun onAdError(error: CloudXError, bundle: Bundle?) = fail("error", error)
}

class InitEvents : Events(), CloudXAdapterInitListener {
    override fun onInitialized() = add("initialized")
    override fun onInitializationFailed(error: CloudXError) = fail("initFailed", error)
}

class BidExtrasEvents : Events(), CloudXAdapterBidExtrasListener {
    /**
     * Map extras are copied into a Bundle, so both overloads record the same "extras" line with a
     * readable bundle.
     */
    override fun onExtrasProvided(extras: Map<String, String>) = add("extras", Bundle().apply { extras.forEach { (k, v) -> putString(k, v) } })
    override fun onExtrasProvided(bundle: Bundle) = add("extras", bundle)
    override fun onExtrasProvisionFailed(error: CloudXError) = fail("extrasFailed", error)
}

/**
 * A singleton with no members, passed to every load call.
 */
object LoadParams : CloudXAdapterLoadParams

class ShowParams(override val activity: Activity) : CloudXAdapterShowParams

/**
 * Common base for every Params class: the logger is TestLogger, the SDK version is "test" with
 * code 0, and there are no local extras.
 */
open class BaseParams(
    override val context: Context,
    override val serverExtras: Bundle,
) : io.cloudx.sdk.adapter.CloudXAdapterParams {
    override val logger: CloudXLogger = TestLogger
    override val sdkVersion: String = "test"
    override val sdkVersionCode: Int = 0
    override val localExtras: Map<String, Any> = emptyMap()
}

/**
 * testMode defaults to false; a test sets it to enable the network's test mode.
 */
class InitParams(context: Context, serverExtras: Bundle, override val listener: CloudXAdapterInitListener, override val testMode: Boolean = false) :
    BaseParams(context, serverExtras), CloudXAdapterInitParams

class InterstitialParams(context: Context, serverExtras: Bundle, override val adm: String, override val listener: CloudXInterstitialAdapterListener) :
    BaseParams(context, serverExtras), CloudXInterstitialAdapterParams {
    /**
     * Each Params class fixes its own adUnitId. The network-side unit or placement id travels
     * separately in serverExtras.
     */
    override val adUnitId = "cx-interstitial"
}

class AppOpenParams(context: Context, serverExtras: Bundle, override val adm: String, override val listener: CloudXAppOpenAdapterListener) :
    BaseParams(context, serverExtras), CloudXAppOpenAdapterParams {
    override val adUnitId = "cx-app-open"
}

class RewardedParams(context: Context, serverExtras: Bundle, override val adm: String, override val listener: CloudXRewardedAdapterListener, override val reward: CloudXReward) :
    BaseParams(context, serverExtras), CloudXRewardedAdapterParams {
    override val adUnitId = "cx-rewarded"
}

class NativeParams(context: Context, serverExtras: Bundle, override val adm: String, override val listener: CloudXNativeAdAdapterListener) :
    BaseParams(context, serverExtras), CloudXNativeAdAdapterParams {
    override val adUnitId = "cx-native"
}

class AdViewParams(context: Context, serverExtras: Bundle, override val adm: String, override val listener: CloudXAdViewAdapterListener, override val adViewSize: CloudXAdViewSize) :
    BaseParams(context, serverExtras), CloudXAdViewAdapterParams {
    override val adUnitId = "cx-banner"
}

/**
 * Builds a string-only Bundle; a repeated key keeps its last value.
 */
fun bundleOf(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }
