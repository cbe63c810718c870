/*
 * Works out AppLovin-specific settings from a Config: which bidders and mediators to initialize, a
 * diagnostic line, and the interstitial auction placements listed in the AppLovin bidder's init
 * bundle. appLovinInitializationConfig turns on auction mode only when the config has an AppLovin
 * bidder and some ad unit's load plan names the applovin mediator. diagnostics reads the flag that
 * result sets. appLovinAuctionPlacements works on its own and silently drops any placement entry
 * that is malformed, ambiguous or not an interstitial.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import java.util.Locale

/**
 * Matched case-insensitively, both against mediator names and against each placement bundle's
 * type.
 */
private const val APPLOVIN = "applovin"

private const val PLACEMENTS = "appLovinPlacements"

private const val TYPE = "type"
private const val AD_UNIT_ID = "adUnitId"
private const val FORMAT = "format"
private const val INTERSTITIAL = "interstitial"

/**
 * Every one of these formats is accepted as valid, but only interstitial ends up producing a
 * placement.
 */
private val CANONICAL_FORMATS = setOf(
    "banner",
    "mrec",
    "interstitial",
    "rewarded",
    "app_open",
    "native"
)

internal fun Config.appLovinInitializationConfig(): AppLovinInitializationConfig {
    val downloadedAppLovinBidder = this.bidders.containsKey(AdNetwork.AppLovin)
    val referencedByLoadPlan = this.adUnits.values.any { adUnit ->
        adUnit.loadPlan?.referencesAppLovin() == true
    }
    // Example: an AppLovin bidder is present and one ad unit's load group lists "AppLovin", so
    // auction mode is on and both the bidder and the applovin mediator are removed.
    val auctionMode = downloadedAppLovinBidder && referencedByLoadPlan
    // With an AppLovin bidder present, applovin mediators are always dropped, even when auction
    // mode is off.
    val mediators = if (downloadedAppLovinBidder) {
        this.mediators.filter { !it.mediatorName.equals(APPLOVIN, ignoreCase = true) }
    } else {
        this.mediators
    }
    val bidders = if (auctionMode) this.bidders - AdNetwork.AppLovin else this.bidders
    // True only when a bidder exists that no load plan references, and at least one applovin
    // mediator was actually removed.
    val suppressedUnreferencedMediator =
        downloadedAppLovinBidder && !referencedByLoadPlan && mediators.size != this.mediators.size
    return AppLovinInitializationConfig(
        bidders = bidders,
        mediators = mediators,
        hasAppLovinModeConflict = auctionMode,
        suppressedUnreferencedOrchestratorMediator = suppressedUnreferencedMediator
    )
}

internal fun AppLovinInitializationConfig.diagnostics(): List<String> =
    if (suppressedUnreferencedOrchestratorMediator) {
        listOf("AppLovin Auction configuration suppressed the unreferenced Orchestrator mediator")
    } else {
        emptyList()
    }

internal fun Config.appLovinAuctionPlacements(): Set<AppLovinAuctionPlacement> {
    val applovinBidder = bidders[AdNetwork.AppLovin] ?: return emptySet()
    val extras = applovinBidder.initData ?: return emptySet()
    return appLovinPlacementBundles(extras)
        .mapNotNull { bundle ->
            runCatching {
                val type = bundle.getString(TYPE)?.trim()
                if (!type.equals(APPLOVIN, ignoreCase = true)) return@runCatching null
                val adUnitId = bundle.getString(AD_UNIT_ID)?.trim().orEmpty()
                val format = bundle.getString(FORMAT)?.trim()?.lowercase(Locale.US)
                if (adUnitId.isEmpty() || format !in CANONICAL_FORMATS) return@runCatching null
                format to adUnitId
            }.getOrNull()
        }
        .distinct()
        .let { placements ->
            // Ad unit ids that appear with more than one format are ambiguous and skipped.
            val conflictingIds = placements.groupBy { (_, adUnitId) -> adUnitId }
                .filterValues { values -> values.map { (format, _) -> format }.distinct().size > 1 }
                .keys
            // LinkedHashSet keeps the order the bundles came in.
            placements.mapNotNullTo(LinkedHashSet<AppLovinAuctionPlacement>()) { (format, adUnitId) ->
                when {
                    format == INTERSTITIAL && adUnitId !in conflictingIds -> {
                        AppLovinAuctionPlacement(
                            adType = AdType.Interstitial,
                            adUnitId = adUnitId
                        )
                    }

                    else -> null
                }
            }
        }
}

/**
 * A null postBid gives null.equals(...), which is false, so only group entries count in that case.
 */
private fun Config.LoadPlan.referencesAppLovin(): Boolean =
    groups.any { group ->
        group.mediators.any { target -> target.mediatorName.equals(APPLOVIN, ignoreCase = true) }
    } || postBid?.mediatorName.equals(APPLOVIN, ignoreCase = true)

/**
 * Any failure while reading the list counts as having no placements.
 */
private fun appLovinPlacementBundles(extras: Bundle): List<Bundle> =
    runCatching {
        extras.getParcelableArrayList<Bundle>(PLACEMENTS)
    }.getOrNull().orEmpty()
