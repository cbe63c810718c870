/*
 * Marks whether a call opened a new connection, using a CXConnectionState tag carried by the
 * call's request, and passes each event it overrides on to a wrapped listener. connectStart sets
 * the flag to true. connectionAcquired sets it to false only if nothing set it yet, so a pooled
 * connection, which skips connectStart, reads false. Calls whose request has no such tag are only
 * forwarded. The factory builds one wrapper per call around the inner factory's listener.
 */
package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response

/** Records whether a call used a new or reused connection and forwards events to [delegate]. */
internal class ConnectionStateEventListener(private val delegate: EventListener) : EventListener() {

    /**
     * Null when the request carries no CXConnectionState tag; every use below is null-safe, so
     * untagged calls skip the marking and are only forwarded.
     */
    private fun Call.state(): CXConnectionState? = request().tag(CXConnectionState::class.java)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // Repeated connect attempts within one call, such as a failed route followed by another,
        // just set true again.
        call.state()?.newConnection = true
        delegate.connectStart(call, inetSocketAddress, proxy)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Keeps an earlier true from connectStart, so only a call that got its connection without
        // connecting, such as one reused from the pool, ends at false.
        call.state()?.let { if (it.newConnection == null) it.newConnection = false }
        delegate.connectionAcquired(call, connection)
    }

    override fun callStart(call: Call) = delegate.callStart(call)

    override fun dnsStart(call: Call, domainName: String) = delegate.dnsStart(call, domainName)

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
        delegate.dnsEnd(call, domainName, inetAddressList)

    override fun secureConnectStart(call: Call) = delegate.secureConnectStart(call)

    override fun secureConnectEnd(call: Call, handshake: Handshake?) =
        delegate.secureConnectEnd(call, handshake)

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) = delegate.connectEnd(call, inetSocketAddress, proxy, protocol)

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) = delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)

    override fun connectionReleased(call: Call, connection: Connection) =
        delegate.connectionReleased(call, connection)

    override fun requestBodyEnd(call: Call, byteCount: Long) =
        delegate.requestBodyEnd(call, byteCount)

    override fun responseHeadersEnd(call: Call, response: Response) =
        delegate.responseHeadersEnd(call, response)

    override fun responseBodyEnd(call: Call, byteCount: Long) =
        delegate.responseBodyEnd(call, byteCount)

    override fun callEnd(call: Call) = delegate.callEnd(call)

    override fun callFailed(call: Call, ioe: IOException) = delegate.callFailed(call, ioe)

    companion object {
        fun factory(inner: EventListener.Factory): EventListener.Factory =
            EventListener.Factory { call -> ConnectionStateEventListener(inner.create(call)) }
    }
}
