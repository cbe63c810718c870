/*
 * Well-known platforms are constants built by a private factory, so each one is a distinct object;
 * other sources implement the interface themselves.
 */
package io.cloudx.sdk

/** A bid source known to the arbiter; other names are carried by anonymous implementations. */
interface CloudXArbiterPlatform {
    val name: String

    companion object {
        /**
         * Anonymous objects have identity equality only, so two platforms with the same name are
         * not equal; compare by name when sources may differ.
         */
        private fun of(name: String) = object : CloudXArbiterPlatform {
            override val name: String = name
            override fun toString(): String = name
        }

        @JvmField val CLOUDX: CloudXArbiterPlatform = of("CLOUDX")
        @JvmField val LEVELPLAY: CloudXArbiterPlatform = of("LEVELPLAY")
        @JvmField val PUBMATIC: CloudXArbiterPlatform = of("PUBMATIC")
        @JvmField val ADMOB: CloudXArbiterPlatform = of("ADMOB")
        @JvmField val GAM: CloudXArbiterPlatform = of("GAM")
        @JvmField val CUSTOM: CloudXArbiterPlatform = of("CUSTOM")
        @JvmField val NONE: CloudXArbiterPlatform = of("NONE")
    }
}
