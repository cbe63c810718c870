/*
 * Lists ad placement formats and maps a case-insensitive name to one.
 */
package io.cloudx.adapter.googlecommon

internal enum class PlacementFormat {
    Banner, Mrec, Interstitial, Rewarded, Native, AppOpen;


    companion object {

        /**
         * Input is lowercased first, so "App_Open" gives AppOpen, while null or "appopen" gives
         * null.
         */
        fun fromString(string: String?): PlacementFormat? =
            when (string?.lowercase()) {
                "banner" -> Banner
                "mrec" -> Mrec
                "interstitial" -> Interstitial
                "rewarded" -> Rewarded
                "native" -> Native
                "app_open" -> AppOpen
                else -> null
            }
    }
}
