/*
 * Named ad formats a mediator can declare, exposed as three fixed constants whose name is a
 * lowercase string.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorAdFormat {

    val name: String

    companion object {
        @JvmStatic
        val INTERSTITIAL: CloudXMediatorAdFormat = of("interstitial")
        @JvmStatic
        val APP_OPEN: CloudXMediatorAdFormat = of("app_open")
        @JvmStatic
        val REWARDED: CloudXMediatorAdFormat = of("rewarded")

        /**
         * Keeps argument order, so names(INTERSTITIAL, REWARDED) gives ["interstitial",
         * "rewarded"] in a new ArrayList.
         */
        @JvmStatic
        fun names(vararg formats: CloudXMediatorAdFormat): ArrayList<String> = ArrayList(formats.map { it.name })

        /**
         * Each constant is a separate anonymous object without an equals override, so formats
         * compare by identity and only name tells them apart as text.
         */
        private fun of(value: String) = object : CloudXMediatorAdFormat {
            override val name: String = value
        }
    }
}
