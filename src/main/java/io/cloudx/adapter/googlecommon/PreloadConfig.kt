/*
 * Settings for starting one preloader; bufferSize defaults to 1.
 */
package io.cloudx.adapter.googlecommon

internal data class PreloadConfig(
    val adUnitId: String,
    val type: PlacementType,
    val bufferSize: Int = 1
)
