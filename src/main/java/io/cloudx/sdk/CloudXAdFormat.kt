/*
 * Exposes six named ad format constants, each a single instance built by the private factory below
 * and reachable from Java as a static getter.
 */
package io.cloudx.sdk

interface CloudXAdFormat {
    val name: String

    companion object {
        @JvmStatic
        val BANNER: CloudXAdFormat = of("BANNER")
        @JvmStatic
        val MREC: CloudXAdFormat = of("MREC")
        @JvmStatic
        val INTERSTITIAL: CloudXAdFormat = of("INTERSTITIAL")
        @JvmStatic
        val REWARDED: CloudXAdFormat = of("REWARDED")
        @JvmStatic
        val NATIVE: CloudXAdFormat = of("NATIVE")
        @JvmStatic
        val APP_OPEN: CloudXAdFormat = of("APP_OPEN")

        /**
         * Each call creates a new anonymous object without an equals override, so equality is by
         * identity: two formats with the same name match only if they are the same constant.
         */
        private fun of(formatName: String) = object : CloudXAdFormat {
            override val name: String = formatName
        }
    }
}
