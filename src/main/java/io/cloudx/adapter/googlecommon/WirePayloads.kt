package io.cloudx.adapter.googlecommon

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAdFormat
import org.json.JSONObject

/**
 * Serializes a [FillEntry] to JSON. `type: "gam"` marks GAM placements; an AdMob placement
 * emits no `type` field, and null details are left out.
 */
internal fun FillEntry.toJson(): JSONObject {
    val obj = JSONObject()
    obj.put("adUnitId", adUnitId)
    // Only GAM writes a type field; a missing type therefore means AdMob.
    if (type == PlacementType.Gam) obj.put("type", "gam")
    winnerSourceName?.let { obj.put("winnerSourceName", it) }
    winnerInstanceName?.let { obj.put("winnerInstanceName", it) }
    mediationGroupName?.let { obj.put("mediationGroupName", it) }
    creativeId?.let { obj.put("creativeId", it) }
    responseId?.let { obj.put("responseId", it) }
    return obj
}

/**
 * Parses the placements list stored as a parcelable list under [key] in this [Bundle].
 */
internal fun Bundle.getWaterfallPlacements(key: String): List<PlacementConfig> =
    PlacementConfig.parseBundles(getParcelableArrayList(key))

/**
 * Maps a [CloudXAdFormat] to its [PlacementFormat] by name, or null when there is none.
 */
@VisibleForTesting
internal fun CloudXAdFormat.toPlacementFormat(): PlacementFormat? = when (name) {
    "BANNER" -> PlacementFormat.Banner
    "MREC" -> PlacementFormat.Mrec
    "INTERSTITIAL" -> PlacementFormat.Interstitial
    "REWARDED" -> PlacementFormat.Rewarded
    "NATIVE" -> PlacementFormat.Native
    "APP_OPEN" -> PlacementFormat.AppOpen
    else -> null
}
