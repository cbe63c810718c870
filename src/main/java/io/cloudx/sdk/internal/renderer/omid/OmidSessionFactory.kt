/*
 * Opens OMID sessions. htmlSession creates one only while the OMID script is available;
 * videoSession always creates one and passes along the creative's verification script URLs.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.vast.OmidVerification

/** Opens OMID sessions for HTML (MRAID) and video (VAST) creatives. */
internal object OmidSessionFactory {

    /** The advertiser's landing domain as a content URL, e.g. "example.com" → "https://example.com". */
    fun contentUrlFromAdomain(adomain: List<String>?): String? =
        adomain?.firstOrNull { it.isNotBlank() }?.trim()?.let { if (it.contains("://")) it else "https://$it" }

    fun htmlSession(
        webView: WebView,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        // Returns null when the OMID script asset could not be read, so HTML callers must handle
        // running without a session.
        if (!omidManager.isActive) return null
        // HTML sessions get no verification URLs, while video sessions get each verification's
        // jsResourceUrl.
        return OmidAdSession(webView, isVideo = false, creativeInfo, emptyList(), telemetry)
    }

    fun videoSession(
        containerView: View,
        verifications: List<OmidVerification>,
        creativeInfo: OmidCreativeInfo,
        manager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession =
        OmidAdSession(containerView, isVideo = true, creativeInfo, verifications.map { it.jsResourceUrl }, telemetry)
}
