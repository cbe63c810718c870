package io.cloudx.adapter.googlecommon

import android.os.Bundle

/**
 * One Google placement the adapter keeps filled: its ad unit, format and source (AdMob or GAM).
 */
internal data class PlacementConfig(
    val adUnitId: String,
    val format: PlacementFormat,
    val type: PlacementType,
) {
    companion object {
        /**
         * Reads the placement bundles (keys "adUnitId", "format", "type") in list order. An entry
         * without an ad unit id or with an unknown format is skipped; a missing type means AdMob,
         * as in [toJson].
         */
        fun parseBundles(bundles: List<Bundle>?): List<PlacementConfig> =
            bundles.orEmpty().mapNotNull { b ->
                val adUnitId = b.getString("adUnitId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val format = PlacementFormat.fromString(b.getString("format")) ?: return@mapNotNull null
                val type = b.getString("type")?.let { PlacementType.fromString(it) ?: return@mapNotNull null }
                    ?: PlacementType.AdMob
                PlacementConfig(adUnitId, format, type)
            }
    }
}
