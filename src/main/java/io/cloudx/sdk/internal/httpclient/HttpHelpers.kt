package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.io.IOException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/** Header naming the payload version of the request body. */
internal const val PAYLOAD_VERSION_HEADER = "X-CloudX-Payload-Version"

internal fun Request.Builder.withBearerAuth(token: String): Request.Builder =
    header("Authorization", "Bearer $token")

internal fun Request.Builder.withPayloadVersionV3(): Request.Builder =
    header(PAYLOAD_VERSION_HEADER, "3")

/** A 204 from a CloudX endpoint means the SDK is switched off for this app. */
internal fun <T> standardCloudXNoContentHandler(): (Response, String) -> CXResult<T> = { response, _ ->
    CloudXErrorCode.SDK_DISABLED.toFailure("HTTP ${response.code}: SDK disabled by server")
}

/** Sets the User-Agent of every request from [UserAgentProvider]. */
internal class UserAgentInterceptor(private val userAgentProvider: UserAgentProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgentProvider.userAgentOrFallback()).build())
}

/** No resolver could answer for a host. */
internal open class DnsUnavailableException(message: String) : UnknownHostException(message)

/** The device has no active network to resolve through. */
internal class NoActiveNetworkException(message: String) : DnsUnavailableException(message)

/** A resolver did not answer in time. */
internal class DnsTimeoutException(message: String) : IOException(message)

/** What a probe says about the system DNS resolver. */
internal enum class ResolverVerdict { HEALTHY, SUSPECT_DISJOINT, SUSPECT_SLOW, SUSPECT_FAILED, UNKNOWN }

/** One named resolver tried in order by [CloudXResilientDns]. */
internal data class ResolverRung(val name: String, val resolver: HostResolver)
