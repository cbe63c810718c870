package io.cloudx.sdk

/** What [CloudX.initialize] needs: the app key, and optionally the account id and the plugin version. */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val accountId: String?,
    val pluginVersion: String?,
) {
    class Builder(private val appKey: String) {
        private var accountId: String? = null
        private var pluginVersion: String? = null

        fun setAccountId(accountId: String?): Builder = apply { this.accountId = accountId }

        fun setPluginVersion(pluginVersion: String): Builder = apply { this.pluginVersion = pluginVersion }

        fun build(): CloudXInitializationConfiguration =
            CloudXInitializationConfiguration(appKey, accountId, pluginVersion)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String): Builder = Builder(appKey)
    }
}
