/*
 * Defines a fixed set of revenue precision constants as anonymous subclasses whose identity is
 * just their name string, so equality, hashing and printing all go through that name.
 */
package io.cloudx.sdk

/**
 * Reported precision of a revenue figure (`EXACT`, `ESTIMATED`, `PUBLISHER_DEFINED`,
 * `UNDEFINED`).
 */
abstract class CloudXRevenuePrecision protected constructor() {
    abstract val name: String

    /**
     * Only names are compared, so two separately built instances named "exact" are equal.
     */
    final override fun equals(other: Any?): Boolean = other is CloudXRevenuePrecision && other.name == name
    final override fun hashCode(): Int = name.hashCode()
    final override fun toString(): String = name

    companion object {
        @JvmStatic
        val EXACT: CloudXRevenuePrecision = of("exact")
        @JvmStatic
        val ESTIMATED: CloudXRevenuePrecision = of("estimated")
        @JvmStatic
        val PUBLISHER_DEFINED: CloudXRevenuePrecision = of("publisher_defined")
        @JvmStatic
        val UNDEFINED: CloudXRevenuePrecision = of("undefined")

        private fun of(key: String): CloudXRevenuePrecision = object : CloudXRevenuePrecision() {
            override val name: String = key
        }
    }
}
