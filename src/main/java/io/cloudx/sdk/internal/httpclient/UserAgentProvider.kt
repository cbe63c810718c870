/*
 * Supplies the User-Agent string for HTTP calls, with one instance obtained through a
 * ContextSingleton. The lazy userAgent queries WebView's default once and falls back to a built
 * string if that throws. warmUp stores the result in a volatile field. userAgentOrFallback reads
 * that field without touching WebView and builds a device-based string until warmUp has run.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides the User-Agent for HTTP requests, taken from WebView when available.
 */
internal class UserAgentProvider(private val context: Context, private val deviceInfoProvider: DeviceInfoProvider) {

    companion object {
        private val singleton = ContextSingleton { ctx -> UserAgentProvider(ctx, DeviceInfoProvider.instance(ctx)) }
        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }

    @Volatile
    private var warmedUserAgent: String? = null

    private val logger = CXLogger.forComponent("UserAgentProvider")

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads trigger only one WebView
     * query.
     */
    val userAgent by lazy {
        try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    fun warmUp() {
        warmedUserAgent = userAgent
    }

    // Returns the warmed-up User-Agent, or a synthetic one mimicking a typical mobile or tablet browser.
    fun userAgentOrFallback(): String = warmedUserAgent ?: buildFallbackUserAgent()

    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.deviceInfo

        // A blank OS version yields "Android 10", and a blank model yields "Android". Tablets omit
        // the "Mobile " token.
        val safeOsVersion = deviceInfo.osVersion.ifBlank { "10" } // Android 10 as best effort
        val safeModel = deviceInfo.model.ifBlank { null } ?: "Android"
        val mobileSection = if (deviceInfo.isTablet) "" else "Mobile "

        return "Mozilla/5.0 (Linux; Android $safeOsVersion; $safeModel) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 ${mobileSection}Safari/537.36"
    }
}
