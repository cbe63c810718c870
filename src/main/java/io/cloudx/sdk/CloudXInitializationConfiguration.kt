/*
 * Immutable settings built through Builder. The app key is fixed when the builder is made, and the
 * plugin version stays null unless it is set.
 */
package io.cloudx.sdk

/** What [CloudX.initialize] needs: the app key, and optionally the plugin version. */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?,
) {
    class Builder(private val appKey: String) {
        private var pluginVersion: String? = null

        /**
         * Returns the same builder so calls can chain; a later call replaces the earlier value.
         */
        fun setPluginVersion(pluginVersion: String): Builder = apply { this.pluginVersion = pluginVersion }

        fun build(): CloudXInitializationConfiguration =
            CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String): Builder = Builder(appKey)
    }
}
