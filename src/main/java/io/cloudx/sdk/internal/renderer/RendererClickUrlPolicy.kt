/*
 * Screens URLs by scheme. External links may use http, https, market or intent; images may use
 * only http or https. Accepted URLs come back trimmed, and all others yield null.
 */
package io.cloudx.sdk.internal.renderer

import java.util.Locale

internal object RendererClickUrlPolicy {
    private val allowedExternalSchemes = setOf("http", "https", "market", "intent")
    private val allowedImageSchemes = setOf("http", "https")

    fun toExternalUrl(url: String): String? {
        val candidate = url.trim()
        if (candidate.isBlank()) return null
        val scheme = extractScheme(candidate)
        if (!isAllowedScheme(scheme)) {
            return null
        }
        return candidate
    }

    fun isAllowedScheme(scheme: String?): Boolean =
        scheme?.lowercase(Locale.ROOT) in allowedExternalSchemes

    fun toImageUrl(url: String): String? {
        val candidate = url.trim()
        if (candidate.isBlank()) return null
        val scheme = extractScheme(candidate)
        if (!isAllowedImageScheme(scheme)) {
            return null
        }
        return candidate
    }

    fun isAllowedImageScheme(scheme: String?): Boolean =
        scheme?.lowercase(Locale.ROOT) in allowedImageSchemes

    private fun extractScheme(url: String): String? {
        val delimiterIndex = url.indexOf(':')
        // No colon, or a colon at index 0, means the URL has no scheme.
        if (delimiterIndex <= 0) return null
        val scheme = url.substring(0, delimiterIndex)
        if (!scheme.first().isLetter()) return null
        // After a leading letter, only letters, digits, '+', '-' and '.' may appear in a scheme.
        if (scheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) return null
        return scheme.lowercase(Locale.ROOT)
    }
}
