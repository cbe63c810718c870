/*
 * Holds the self-description an adapter declares and serializes it for the config request's
 * adapterMetadata array, writing the network by its networkName and the extras Bundle as a nested
 * JSON object.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.toJsonObject
import org.json.JSONObject

/** What an adapter's MetadataProvider declares about itself. */
internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val adapterApiVersion: Int,
    val extras: Bundle,
) {
    /**
     * Keys are written exactly as named here, so renaming one changes the request body.
     */
    fun toJsonObject(): JSONObject = JSONObject()
        .put("network", network.networkName)
        .put("adapterVersion", adapterVersion)
        .put("networkSdkVersion", networkSdkVersion)
        .put("minimumSdkVersion", minimumSdkVersion)
        .put("minimumSdkVersionCode", minimumSdkVersionCode)
        .put("adapterApiVersion", adapterApiVersion)
        .put("extras", extras.toJsonObject())
}
