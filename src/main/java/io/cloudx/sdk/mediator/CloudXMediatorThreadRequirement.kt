/*
 * Thread requirements a mediator can declare for init, load or show, exposed as three fixed
 * constants.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorThreadRequirement {

    companion object {
        @JvmStatic
        val MAIN: CloudXMediatorThreadRequirement = of("MAIN")
        @JvmStatic
        val BACKGROUND: CloudXMediatorThreadRequirement = of("BACKGROUND")
        @JvmStatic
        val ANY: CloudXMediatorThreadRequirement = of("ANY")

        /**
         * Only toString is overridden, so printing gives "MAIN", "BACKGROUND" or "ANY", and
         * comparison is by identity.
         */
        private fun of(value: String) = object : CloudXMediatorThreadRequirement {
            override fun toString(): String = value
        }
    }
}
