@file:JvmName("GamSupportKt")

package io.cloudx.adapter.googlewaterfall.prefetch

import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementType

/**
 * Resolves the [GoogleAdSource] for this placement's adapter type.
 */
internal fun PlacementConfig.adSource(): GoogleAdSource = when (type) {
    // This when has no else, so a new PlacementType will not compile until it is mapped here.
    PlacementType.Gam -> GamSource
    PlacementType.AdMob -> AdMobSource
}
