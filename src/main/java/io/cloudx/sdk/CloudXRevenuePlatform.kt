package io.cloudx.sdk

/**
 * Represents a platform or source that may emit revenue data.
 * This can be a mediated SDK, a marketing attribution SDK,
 * or any custom source identified by a unique name.
 *
 * Platforms are compared by name for equality.
 *
 * @see CloudXRevenueData
 */
abstract class CloudXRevenuePlatform protected constructor() {
    /**
     * The unique name of the revenue platform.
     * This is used for equality and hashing.
     */
    abstract val name: String

    /**
     * Only the name is compared, and case matters. custom("AdMob") equals ADMOB, but
     * custom("admob") does not.
     */
    override fun equals(other: Any?): Boolean {
        return other is CloudXRevenuePlatform && other.name == this.name
    }

    /**
     * Based on the same name as equals, so equal platforms work as the same map or set key.
     */
    override fun hashCode(): Int {
        return name.hashCode()
    }

    /**
     * String templates and logs print just the name.
     */
    override fun toString(): String {
        return name
    }

    companion object {
        // Common platform constants
        @JvmStatic
        val ADMOB = of("AdMob")

        @JvmStatic
        val GAM = of("GAM")

        @JvmStatic
        val INMOBI = of("InMobi")

        @JvmStatic
        val TOPON = of("TopOn")

        /**
         * Create a custom platform with a user-defined name.
         * Use this for marketing attribution SDKs or any other custom sources.
         *
         * @param name The unique name of the custom platform
         * @return A new CloudXRevenuePlatform instance
         */
        @JvmStatic
        fun custom(name: String): CloudXRevenuePlatform = of(name.trim())

        /**
         * Create a platform instance from a name string.
         *
         * @param platformName The platform name
         * @return A CloudXRevenuePlatform instance
         */
        private fun of(platformName: String) = object : CloudXRevenuePlatform() {
            // The name is fixed at creation. custom() trims before calling of, so " AdMob " equals
            // ADMOB. The constants pass their names unchanged.
            override val name: String = platformName
        }
    }
}
