/*
 * Supplies an OkHttp URL-to-host helper and a logging interceptor that sends HTTP traffic through
 * the SDK logger.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.logging.HttpLoggingInterceptor

internal fun String.toHttpHostOrNull(): String? = this.toHttpUrlOrNull()?.host

internal fun createLoggingInterceptor() = HttpLoggingInterceptor { message ->
    CXLogger.d("CloudXHttpClient", message)
}.apply {
    // Any log level other than NONE enables full body logging, not just headers.
    level =
        if (LogcatHandler.minLevel == CloudXLogLevel.NONE)
            HttpLoggingInterceptor.Level.NONE
        else
            HttpLoggingInterceptor.Level.BODY
    redactHeader("Authorization") // Redact sensitive headers
}
