package io.cloudx.adapter.googlecommon

/** A placement's current fill, as reported for the bid request (see [toJson]). */
internal data class FillEntry(
    val adUnitId: String,
    val format: PlacementFormat,
    val type: PlacementType,
    val winnerSourceName: String?,
    val winnerInstanceName: String?,
    val mediationGroupName: String?,
    val creativeId: String?,
    val responseId: String?,
)
