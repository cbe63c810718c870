package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.getWaterfallPlacements

/**
 * Reads the waterfall placements from the serverExtras bundle.
 */
internal fun Bundle.getGoogleWaterfallPlacements(): List<PlacementConfig> =
    getWaterfallPlacements("googleWaterfallPlacements")

/**
 * Extracts ad_unit_id from serverExtras.
 */
fun Bundle.getAdUnitId(): String? = getString("ad_unit_id")?.takeIf { it.isNotBlank() }
