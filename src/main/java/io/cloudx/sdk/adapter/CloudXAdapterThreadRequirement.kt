/*
 * Three fixed thread requirements are exposed as singletons; the adapter base classes default load
 * and show to MAIN, and subclasses override them to choose another.
 */
package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterThreadRequirement {
    companion object {
        // Each requirement is a distinct instance identified by its name.
        private fun of(string: String) = object : CloudXAdapterThreadRequirement {
            // Only toString carries the name; equality remains instance identity, so compare
            // against these three constants.
            override fun toString(): String = string
        }

        @JvmStatic
        val MAIN: CloudXAdapterThreadRequirement = of("MAIN")

        @JvmStatic
        val BACKGROUND: CloudXAdapterThreadRequirement = of("BACKGROUND")

        @JvmStatic
        val ANY: CloudXAdapterThreadRequirement = of("ANY")
    }
}
