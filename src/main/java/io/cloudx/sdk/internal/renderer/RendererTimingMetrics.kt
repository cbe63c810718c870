package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.ranges.coerceAtLeast

/**
 * Times a `WebView` construction. Pass a [TimeProviderService] with a
 * controlled clock in JVM tests; production calls use the default.
 */
internal inline fun <T> RendererTelemetry.trackWebViewCreate(
    timeProvider: TimeProviderService = TimeProviderService(),
    block: () -> T,
): T {
    // If block throws, no timing event is tracked and the exception propagates.
    val start = timeProvider.uptimeMillis()
    val out = block()
    track(
        "renderer_webview_create_ms",
        durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
    )
    return out
}
