/*
 * Builds the list of adapter metadata for every AdNetwork whose metadata provider object can be
 * loaded, and keeps it for reuse. For each network, a provider class name is derived from the
 * network's adapter package prefix, and the object is loaded through AdapterObjectLoader. Its
 * version fields are then copied into AdapterMetadata. Networks with no prefix, no loadable
 * object, or an object that isn't a CloudXAdapterMetadataProvider are left out.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

internal class AdapterMetadataResolver {

    companion object {
        /**
         * Without the JvmName, the property getter would compile to getInstance() and clash with
         * the explicit getInstance() below.
         */
        @get:JvmName("instanceRef")
        val instance by lazy { AdapterMetadataResolver() }

        fun getInstance(): AdapterMetadataResolver = instance
    }

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterMetadataResolver")

    /**
     * The default lazy is synchronized, so discovery runs once even with concurrent first callers;
     * the list keeps AdNetwork.entries order.
     */
    private val cachedMetadata: List<AdapterMetadata> by lazy {
        AdNetwork.entries.mapNotNull { network ->
            val className = network.toAdapterPackagePrefix()?.let { "${it}MetadataProvider" }
                ?: return@mapNotNull null
            // No tracker is passed here, so load failures are only logged, never sent to
            // telemetry.
            val provider =
                AdapterObjectLoader.load(className, logger) as? CloudXAdapterMetadataProvider
                    ?: return@mapNotNull null

            logger.d(
                "Discovered adapter metadata: " +
                    "network=${network.networkName}, " +
                    "adapterVersion=${provider.adapterVersion}, " +
                    "networkSdkVersion=${provider.networkSdkVersion}, " +
                    "minimumSdkVersion=${provider.minimumSdkVersion}, " +
                    "minimumSdkVersionCode=${provider.minimumSdkVersionCode}, " +
                    "adapterApiVersion=${provider.adapterApiVersion}, " +
                    "extras=${provider.extras}"
            )

            AdapterMetadata(
                network = network,
                adapterVersion = provider.adapterVersion,
                networkSdkVersion = provider.networkSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                adapterApiVersion = provider.adapterApiVersion,
                extras = provider.extras
            )
        }
    }

    fun resolve(): List<AdapterMetadata> = cachedMetadata

    /**
     * Returns null for any network dropped during discovery.
     */
    fun metadataFor(network: AdNetwork): AdapterMetadata? =
        cachedMetadata.firstOrNull { it.network == network }
}
