/*
 * Names the two placement types and parses their names case-insensitively.
 */
package io.cloudx.adapter.googlecommon

internal enum class PlacementType {
    AdMob,
    Gam;

    companion object {
        /**
         * "GAM" gives Gam; null or any other string gives null.
         */
        fun fromString(string: String?): PlacementType? {
            return when(string?.lowercase()) {
                "admob" -> AdMob
                "gam" -> Gam
                else -> null
            }
        }
    }
}
