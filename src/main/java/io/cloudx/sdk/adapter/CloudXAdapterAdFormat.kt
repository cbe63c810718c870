/*
 * Declares ad formats as an interface with a name and a fixed set of companion constants built
 * from lowercase keys; names turns chosen formats into a list of their strings.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/**
 * Named identifier of an ad format supported by an adapter.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterAdFormat {
    val name: String

    companion object {
        @JvmStatic
        val BANNER: CloudXAdapterAdFormat = of("banner")
        @JvmStatic
        val MREC: CloudXAdapterAdFormat = of("mrec")
        @JvmStatic
        val INTERSTITIAL: CloudXAdapterAdFormat = of("interstitial")
        @JvmStatic
        val REWARDED: CloudXAdapterAdFormat = of("rewarded")
        @JvmStatic
        val NATIVE: CloudXAdapterAdFormat = of("native")
        @JvmStatic
        val NATIVE_BANNER: CloudXAdapterAdFormat = of("native_banner")
        @JvmStatic
        val NATIVE_MREC: CloudXAdapterAdFormat = of("native_mrec")
        @JvmStatic
        val NATIVE_REEL: CloudXAdapterAdFormat = of("native_reel")
        @JvmStatic
        val APP_OPEN: CloudXAdapterAdFormat = of("app_open")

        /**
         * These anonymous objects keep default identity equality, so two formats with the same
         * name are equal only when they are the same instance.
         */
        private fun of(name: String): CloudXAdapterAdFormat = object : CloudXAdapterAdFormat {
            override val name: String = name
        }

        /**
         * Keeps argument order and duplicates: names(BANNER, MREC) gives [banner, mrec], and no
         * arguments give an empty list.
         */
        @JvmStatic
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> =
            ArrayList(ArrayList<String>(formats.size).apply { formats.forEach { add(it.name) } })
    }
}
