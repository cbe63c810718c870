@file:JvmName("BaseWebViewKt")

package io.cloudx.sdk.internal.renderer

import android.webkit.WebView

/** Base URL for WebViews loaded with `data:` URIs, etc. */
internal const val DEFAULT_BASE_URL = "https://appassets.androidplatform.net"

/** Loads [data] as a `text/html` document with [DEFAULT_BASE_URL] as the base URL. */
internal fun WebView.loadDataWithDefaultBaseUrl(data: String) =
    loadDataWithBaseURL(DEFAULT_BASE_URL, data, "text/html", "utf-8", null)

/**
 * Largest prefix checked when sniffing whether [markup] is already a full HTML document
 * (see [wrapMarkupAsHtmlDocument]).
 */
private const val HTML_DOCUMENT_PREFIX_MAX_LENGTH = 16

/**
 * Returns [markup] unchanged if it is already a full HTML document (starts with `<!doctype`/`<html`);
 * otherwise wraps it in a minimal doctype + viewport + full-size, transparent, centered `<body>`.
 */
internal fun wrapMarkupAsHtmlDocument(markup: String): String {
    // Leading whitespace is skipped and only the first 16 chars are lowercased, e.g. "  <HTML
    // lang=en>..." becomes "<html lang=en>.." and counts as a full document.
    val head = markup.trimStart().take(HTML_DOCUMENT_PREFIX_MAX_LENGTH).lowercase()
    return if (head.startsWith("<!doctype") || head.startsWith("<html")) {
        // A full document is returned as is, leading whitespace included. When wrapping, markup
        // goes into the body with no escaping.
        markup
    } else {
        """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width">
            <style>html,body{margin:0;padding:0;width:100%;height:100%;background:transparent;overflow:hidden !important;}body{display:flex;align-items:center;justify-content:center;}</style>
        </head>
        <body>$markup</body>
        </html>
    """.trimIndent()
    }
}
