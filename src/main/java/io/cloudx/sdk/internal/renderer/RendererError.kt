/*
 * Lists the ways a renderer WebView can fail as a closed set of subclasses. Each subclass fixes
 * its own detail text, and toCloudXError turns any of them into a CloudX error that always carries
 * the same code. Callers only choose the subclass and pass the renderer's name.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * The ways a renderer's WebView can fail; each maps to [CloudXErrorCode.ADAPTER_WEBVIEW_ERROR]
 * with a message naming the renderer.
 */
internal sealed class RendererError(val rendererName: String, private val detail: String, val cause: Throwable? = null) {
    class DocumentStartScriptUnsupported(rendererName: String) :
        RendererError(rendererName, "document-start scripts unsupported")

    /**
     * The cause's message is copied into the detail, and the cause itself is kept so that
     * toCloudXError can pass it along with the error.
     */
    class LoadCallFailed(rendererName: String, cause: Throwable) :
        RendererError(rendererName, "load call failed: ${cause.message}", cause)

    class UnrecoverableWebViewError(rendererName: String) :
        RendererError(rendererName, "unrecoverable WebView error")

    class RenderProcessGone(rendererName: String) :
        RendererError(rendererName, "render process gone")

    /**
     * The errorCode is printed inside the parentheses as given, e.g. errorCode -2 with description
     * "net error" gives "main frame failed to load (-2): net error".
     */
    class MainFrameLoadFailed(rendererName: String, description: String, url: String?, errorCode: Int? = null) :
        RendererError(rendererName, "main frame failed to load ($errorCode): $description")

    class BridgeUnsupported(rendererName: String) :
        RendererError(rendererName, "web message bridge unsupported")

    /**
     * Prefixes the renderer name, e.g. RenderProcessGone("MRAID") gives "MRAID: render process
     * gone"; the cause is non-null only for LoadCallFailed.
     */
    fun toCloudXError(): CloudXError =
        CloudXErrorCode.ADAPTER_WEBVIEW_ERROR.toCloudXError("$rendererName: $detail", cause)
}
