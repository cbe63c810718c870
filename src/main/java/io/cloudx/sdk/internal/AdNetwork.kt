/*
 * Maps bidder network name strings to a closed set of ad network values, and maps each value back
 * out to three kinds of string: an adapter package prefix, a network SDK package prefix and the
 * name used in bid requests. Parsing goes through toAdNetwork first. The other three functions are
 * pure lookups on the result. Any name that is not recognised becomes Unknown, which keeps the raw
 * string. Only toBidRequestString can give that string back. Every name produced by
 * toBidRequestString parses back to the same value.
 */
package io.cloudx.sdk.internal

internal sealed class AdNetwork {
    object AppLovin : AdNetwork()
    object BidMachine : AdNetwork()
    object Bigo : AdNetwork()
    object Chartboost : AdNetwork()
    object CloudX : AdNetwork()
    object DigitalTurbine : AdNetwork()
    object GoogleAdManager : AdNetwork()
    object GoogleWaterfall : AdNetwork()
    object InMobi : AdNetwork()
    object LoopMe : AdNetwork()
    object Magnite : AdNetwork()
    object Meta : AdNetwork()
    object Mintegral : AdNetwork()
    object MobileFuse : AdNetwork()
    object Moloco : AdNetwork()
    object Pangle : AdNetwork()
    object PubMatic : AdNetwork()
    object TaurusX : AdNetwork()
    object UnityAds : AdNetwork()
    object Verve : AdNetwork()
    object Vungle : AdNetwork()
    object Yandex : AdNetwork()
    /**
     * Holds the exact string given to toAdNetwork, including any "_native" suffix. Data class
     * equality means two Unknown values with the same string compare equal.
     */
    data class Unknown(val name: String) : AdNetwork()

    /** The network's name as the backend spells it. */
    val networkName: String get() = toBidRequestString()

    companion object {
        /** Every known network (not Unknown). */
        val entries: List<AdNetwork> by lazy {
            listOf(
                AppLovin, BidMachine, Bigo, Chartboost, CloudX, DigitalTurbine, GoogleAdManager, GoogleWaterfall,
                InMobi, LoopMe, Magnite, Meta, Mintegral, MobileFuse, Moloco, Pangle, PubMatic, TaurusX, UnityAds,
                Verve, Vungle, Yandex,
            )
        }
    }
}

/**
 * Strips only a trailing "_native" before matching, so "meta_native" gives Meta. Matching is
 * case-sensitive, and only the listed spellings are accepted: "unityAds" works but "UnityAds"
 * falls through to Unknown. An unmatched name is wrapped unstripped, so "foo_native" becomes
 * Unknown("foo_native").
 */
internal fun String.toAdNetwork() =
    when (val name = this.removeSuffix("_native")) {
        "cloudx", "cloudxdirect" -> AdNetwork.CloudX
        "digitalturbine", "digitalTurbine" -> AdNetwork.DigitalTurbine
        "googleAdManager" -> AdNetwork.GoogleAdManager
        "unityAds" -> AdNetwork.UnityAds
        "chartboost" -> AdNetwork.Chartboost
        "moloco" -> AdNetwork.Moloco
        "magnite" -> AdNetwork.Magnite
        "meta" -> AdNetwork.Meta
        "mobileFuse", "mobilefuse" -> AdNetwork.MobileFuse
        "vungle" -> AdNetwork.Vungle
        "applovin" -> AdNetwork.AppLovin
        "pubmatic", "pubMatic" -> AdNetwork.PubMatic
        "bidmachine", "bidMachine" -> AdNetwork.BidMachine
        "loopme", "loopMe" -> AdNetwork.LoopMe
        "pangle" -> AdNetwork.Pangle
        "verve" -> AdNetwork.Verve
        "inmobi" -> AdNetwork.InMobi
        "googleWaterfall" -> AdNetwork.GoogleWaterfall
        "mintegral" -> AdNetwork.Mintegral
        "yandex" -> AdNetwork.Yandex
        "taurusx" -> AdNetwork.TaurusX
        // The test bidder is handled as CloudX.
        "testbidder" -> AdNetwork.CloudX
        "bigo" -> AdNetwork.Bigo
        else -> {
            // Any dotted variant counts as CloudX; for example "cloudxdirect.abc_native" is
            // stripped to "cloudxdirect.abc" and matches here.
            if (name.startsWith("cloudxdirect.")) AdNetwork.CloudX
            else AdNetwork.Unknown(this)
        }
    }

/**
 * Builds a fully qualified prefix ending in a dot, e.g. UnityAds gives
 * "io.cloudx.adapter.unityads.". CloudX and Unknown give null through the ?.let, so callers must
 * handle a missing adapter package. GoogleAdManager and GoogleWaterfall share one prefix.
 */
internal fun AdNetwork.toAdapterPackagePrefix() = when (this) {
    AdNetwork.AppLovin -> "applovin"
    AdNetwork.BidMachine -> "bidmachine"
    AdNetwork.Bigo -> "bigo"
    AdNetwork.Chartboost -> "chartboost"
    AdNetwork.CloudX -> null
    AdNetwork.DigitalTurbine -> "digitalturbine"
    AdNetwork.GoogleAdManager -> "googlewaterfall"
    AdNetwork.GoogleWaterfall -> "googlewaterfall"
    AdNetwork.InMobi -> "inmobi"
    AdNetwork.LoopMe -> "loopme"
    AdNetwork.Magnite -> "magnite"
    AdNetwork.Meta -> "meta"
    AdNetwork.Mintegral -> "mintegral"
    AdNetwork.MobileFuse -> "mobilefuse"
    AdNetwork.Moloco -> "moloco"
    AdNetwork.Pangle -> "pangle"
    AdNetwork.PubMatic -> "pubmatic"
    AdNetwork.TaurusX -> "taurusx"
    AdNetwork.UnityAds -> "unityads"
    AdNetwork.Verve -> "verve"
    AdNetwork.Vungle -> "vungle"
    AdNetwork.Yandex -> "yandex"
    is AdNetwork.Unknown -> null
}?.let { prefix -> "io.cloudx.adapter.$prefix." }

/**
 * Unlike the adapter prefix, this has no trailing dot, and only Unknown gives null. The two Google
 * entries share one package.
 */
internal fun AdNetwork.sdkPackagePrefix() = when (this) {
    AdNetwork.AppLovin -> "com.applovin"
    AdNetwork.BidMachine -> "io.bidmachine"
    AdNetwork.Bigo -> "sg.bigo.ads"
    AdNetwork.Chartboost -> "com.chartboost.sdk"
    AdNetwork.CloudX -> "io.cloudx"
    AdNetwork.DigitalTurbine -> "com.fyber.inneractive.sdk"
    AdNetwork.GoogleAdManager -> "com.google.android.gms.ads"
    AdNetwork.GoogleWaterfall -> "com.google.android.gms.ads"
    AdNetwork.InMobi -> "com.inmobi"
    AdNetwork.LoopMe -> "com.loopme"
    AdNetwork.Magnite -> "com.magnite.sdk"
    AdNetwork.Meta -> "com.facebook.ads"
    AdNetwork.Mintegral -> "com.mbridge.msdk"
    AdNetwork.MobileFuse -> "com.mobilefuse.sdk"
    AdNetwork.Moloco -> "com.moloco.sdk"
    AdNetwork.Pangle -> "com.bytedance.sdk.openadsdk"
    AdNetwork.PubMatic -> "com.pubmatic.sdk"
    AdNetwork.TaurusX -> "com.taurusx.tax"
    AdNetwork.UnityAds -> "com.unity3d.ads"
    AdNetwork.Verve -> "net.pubnative.lite.sdk"
    AdNetwork.Vungle -> "com.vungle.ads"
    AdNetwork.Yandex -> "com.yandex.mobile.ads"
    is AdNetwork.Unknown -> null
}

/**
 * The casing here must match a spelling accepted by toAdNetwork so values round-trip, e.g.
 * DigitalTurbine gives "digitalTurbine". Unknown returns its stored raw string unchanged.
 */
internal fun AdNetwork.toBidRequestString() = when (this) {
    AdNetwork.AppLovin -> "applovin"
    AdNetwork.BidMachine -> "bidmachine"
    AdNetwork.Bigo -> "bigo"
    AdNetwork.Chartboost -> "chartboost"
    AdNetwork.CloudX -> "cloudx"
    AdNetwork.DigitalTurbine -> "digitalTurbine"
    AdNetwork.GoogleAdManager -> "googleAdManager"
    AdNetwork.GoogleWaterfall -> "googleWaterfall"
    AdNetwork.InMobi -> "inmobi"
    AdNetwork.LoopMe -> "loopme"
    AdNetwork.Magnite -> "magnite"
    AdNetwork.Meta -> "meta"
    AdNetwork.Mintegral -> "mintegral"
    AdNetwork.MobileFuse -> "mobilefuse"
    AdNetwork.Moloco -> "moloco"
    AdNetwork.Pangle -> "pangle"
    AdNetwork.PubMatic -> "pubmatic"
    AdNetwork.TaurusX -> "taurusx"
    AdNetwork.UnityAds -> "unityAds"
    AdNetwork.Verve -> "verve"
    AdNetwork.Vungle -> "vungle"
    AdNetwork.Yandex -> "yandex"
    is AdNetwork.Unknown -> name
}
