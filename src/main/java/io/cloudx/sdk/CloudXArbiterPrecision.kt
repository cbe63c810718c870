/*
 * Fixed precision values, kept as shared constants and looked up by name with of.
 */
package io.cloudx.sdk

/** How exact a bid's revenue is. */
interface CloudXArbiterPrecision {
    val name: String

    companion object {
        /**
         * Each constant is one anonymous instance, so of returns that same object for "EXACT",
         * "Exact" or "exact". Any other string, empty included, throws.
         */
        private fun precision(name: String) = object : CloudXArbiterPrecision {
            override val name: String = name
            override fun toString(): String = name
        }

        @JvmField val ESTIMATED: CloudXArbiterPrecision = precision("estimated")
        @JvmField val EXACT: CloudXArbiterPrecision = precision("exact")
        @JvmField val PUBLISHER_DEFINED: CloudXArbiterPrecision = precision("publisher_defined")
        @JvmField val UNDEFINED: CloudXArbiterPrecision = precision("undefined")

        /** Matches ignoring case; any other name throws [IllegalArgumentException]. */
        @JvmStatic
        fun of(name: String): CloudXArbiterPrecision =
            listOf(ESTIMATED, EXACT, PUBLISHER_DEFINED, UNDEFINED).firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown precision: $name")
    }
}
