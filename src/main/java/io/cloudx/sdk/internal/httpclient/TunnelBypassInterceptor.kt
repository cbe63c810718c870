/*
 * Adds a bypass-tunnel-reminder header to requests whose lowercased host equals one of two tunnel
 * domains or ends with a subdomain of them. All other requests are forwarded unchanged.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

internal class TunnelBypassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host.lowercase()

        val needsBypass = host.endsWith(".loca.lt") || host == "loca.lt" || host.endsWith(".localtunnel.me") || host == "localtunnel.me"

        val newRequest = if (needsBypass) request.newBuilder().header("bypass-tunnel-reminder", "1").build() else request

        return chain.proceed(newRequest)
    }
}
