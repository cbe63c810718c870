package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

/**
 * A fun interface, so a plain lambda can serve as a resolver.
 */
internal fun interface HostResolver {
    /**
     * Resolves the [host] to a list of [InetAddress]es.
     */
    fun resolve(host: String): List<InetAddress>
}
