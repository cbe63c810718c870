package io.cloudx.sdk.internal.httpclient

import android.content.Context

import androidx.webkit.WebViewCompat

import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides WebView information.
 *
 * Use [warmUp] to populate the version; after a successful warmUp the version stays
 * cached in memory, so later calls to [versionOrNull] return the cached value.
 */
internal class WebViewInfoProvider(
    private val resolveVersion: () -> String?,
) {
    /**
     * Volatile so a version set by warmUp on one thread is visible to versionOrNull callers on
     * other threads.
     */
    @Volatile
    private var warmedVersion: String? = null

    /**
     * Attempts to load the WebView version from the system.
     *
     * On failure or a null result the cached value is left unchanged; a later call can retry.
     */
    fun warmUp() {
        // Any exception from the lookup is swallowed here, so warmUp never throws and a failed
        // attempt leaves the previous value in place.
        runCatching { resolveVersion() }
            .getOrNull()
            ?.let { warmedVersion = it }
    }

    /**
     * WebView version, or `null` if `warmUp()` has not resolved it yet.
     */
    fun versionOrNull(): String? = warmedVersion

    companion object {
        private val singleton = ContextSingleton { context ->
            WebViewInfoProvider(
                resolveVersion = {
                    WebViewCompat.getCurrentWebViewPackage(context)?.versionName
                }
            )
        }

        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
