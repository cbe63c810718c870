/*
 * Turns ConnectivityManager default-network callbacks into a single onChange signal that fires
 * only when the default network switches. start registers the callback at most once. onAvailable
 * then compares the incoming network with the one stored in currentNetwork, and onLost clears that
 * field when the current network is the one lost. The first onAvailable only records the network,
 * because initialDelivered is still false at that point.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the default network and invokes [onChange] when it switches to a different network.
 *
 * The first `onAvailable` after registration only seeds the current network. A null
 * [connectivityManager] silently disables detection.
 */
internal class NetworkChangeWatcher(
    private val connectivityManager: ConnectivityManager?,
    private val onChange: () -> Unit,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("NetworkChangeWatcher")
    private val registered = AtomicBoolean(false)

    @Volatile
    private var currentNetwork: Network? = null

    @Volatile
    private var initialDelivered = false

    internal val callback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val previous = currentNetwork
                currentNetwork = network
                // A change needs an earlier delivery and a different network. For example, A then
                // B fires, and A then A does not. A, then lost A, then B fires because previous is
                // null by then.
                val changed = initialDelivered && previous != network
                initialDelivered = true
                if (changed) onChange()
            }

            override fun onLost(network: Network) {
                if (currentNetwork == network) currentNetwork = null
            }
        }

    fun start() {
        val connectivityManager = connectivityManager ?: return
        if (!registered.compareAndSet(false, true)) return // register at most once
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            // Clearing the flag lets a later start call try registering again after this failure.
            registered.set(false)
            logger.d("Network change callback unavailable: $e")
        }
    }

    companion object {
        fun forContext(context: Context, onChange: () -> Unit): NetworkChangeWatcher =
            NetworkChangeWatcher(
                connectivityManager = context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager,
                onChange = onChange,
            )
    }
}
