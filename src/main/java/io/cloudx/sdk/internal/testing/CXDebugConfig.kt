package io.cloudx.sdk.internal.testing

/**
 * Settings for testing and certification runs. [initServer] holds the config endpoint the SDK
 * initializes against; point it at a local backend (e.g. the stand-in in stubs/) before
 * initializing.
 */
object CXDebugConfig {

    /** The config (init) server. */
    object initServer {
        @JvmStatic
        @Volatile
        var url: String = "http://127.0.0.1:8080/config"
    }

    /** When set, overrides whether the config request asks for test mode. */
    @JvmStatic
    @Volatile
    var forceTestMode: Boolean? = null

    /** The VAST player's control surface while a certification run drives it; null otherwise. */
    @Volatile
    var vastCertControlSurface: VastCertControlSurface? = null

    /** Lets a certification run drive the VAST player (skip, close, click). */
    interface VastCertControlSurface {
        fun skip()
        fun close()
        fun click()
    }
}
