/*
 * Reports the transport of the device's active network as a ConnectionType. getConnectionInfo asks
 * ConnectivityManager for the capabilities of the active network and checks Wi-Fi first, then
 * Ethernet, then cellular. No network, no capabilities or any thrown exception all yield null. One
 * provider per context is handed out through ContextSingleton.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.cloudx.sdk.internal.util.ContextSingleton

internal enum class ConnectionType { Unknown, WIFI, Ethernet, Mobile5g, Mobile4g, Mobile3g, Mobile2g, MobileUnknown }

internal data class ConnectionInfo(val type: ConnectionType)

/** The kind of the active network. */
internal class ConnectionInfoProvider(private val context: Context) {
    fun getConnectionInfo(): ConnectionInfo? = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, getNetworkCapabilities returns null and the block ends with null
        // rather than Unknown.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching null
        ConnectionInfo(
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.Ethernet
                // Any cellular transport maps to MobileUnknown; no network generation is read.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MobileUnknown
                else -> ConnectionType.Unknown
            }
        )
    }.getOrNull()

    companion object {
        private val singleton = ContextSingleton { ConnectionInfoProvider(it) }
        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)
    }
}
