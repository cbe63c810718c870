/*
 * Adds an X-CloudX-Conn header from the request's CXConnectionState tag and passes untagged
 * requests on unchanged.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

internal class ConnectionStateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Installed as a network interceptor, so a connection has already been acquired when this
        // runs.
        val state = request.tag(CXConnectionState::class.java) ?: return chain.proceed(request)
        return chain.proceed(
            request.newBuilder()
                .header("X-CloudX-Conn", state.consumeHeaderValue())
                .build()
        )
    }
}
