/*
 * Records click metrics: the destination scheme when it is allowed, and the latency when it is
 * known.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri
import java.util.Locale

internal fun RendererTelemetry.trackWebViewClick(url: String, latencyMs: Long?) {
    clickDestinationScheme(url)?.let { scheme ->
        track("renderer_click_destination", scheme)
    }
    trackWebViewClickLatency(latencyMs)
}

internal fun RendererTelemetry.trackWebViewClickLatency(latencyMs: Long?) {
    latencyMs?.let {
        track("renderer_click_latency_ms", durationMs = it)
    }
}

/**
 * Returns the lowercased scheme only if RendererClickUrlPolicy allows it. A parse failure or a
 * missing scheme gives null, and no destination metric is sent.
 */
internal fun clickDestinationScheme(url: String): String? =
    runCatching { Uri.parse(url).scheme?.lowercase(Locale.ROOT) }
        .getOrNull()
        ?.takeIf(RendererClickUrlPolicy::isAllowedScheme)
