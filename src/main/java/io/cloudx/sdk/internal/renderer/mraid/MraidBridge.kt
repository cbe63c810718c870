/*
 * MraidBridge parses each posted JSON message and maps its command to exactly one
 * MraidBridgeHandler call. It reads the message's fields at parse time and posts only the call
 * itself to mainHandler. The WebView check runs on the main thread just before the call, so
 * messages that arrive after teardown are dropped there.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.webkit.WebView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject

/** The MRAID calls a creative makes, as MraidManager handles them. */
internal interface MraidBridgeHandler {
    fun onOpen(url: String)
    fun onClose()
    fun onUnload()
    fun onContentError(mediaType: String, src: String, error: String)
    fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
    fun onUnsupportedFeature(feature: String)
}

/**
 * Decodes the JSON the MRAID runtime (assets/cloudx_mraid.js) posts on the `CloudXMRAIDBridge`
 * channel, `{"command": "...", ...}`, and calls [listener] on the main thread while the WebView
 * is still there. Malformed or unknown commands are counted and dropped.
 */
internal class MraidBridge(
    private val listener: MraidBridgeHandler,
    private val webViewProvider: () -> WebView?,
    private val mainHandler: Handler,
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("MraidBridge")

    fun postMessage(json: String) {
        val message = runCatching { JSONObject(json) }.getOrNull()
        // Malformed JSON gives a null message, so the command is empty and falls through to the
        // drop branch.
        val command = message?.optString("command").orEmpty()
        // An "open" message with an empty or missing url yields null and is dropped like an
        // unknown command.
        val call: (() -> Unit)? = when (command) {
            "open" -> message!!.optString("url").takeIf { it.isNotEmpty() }?.let { url -> { listener.onOpen(url) } }
            "close" -> listener::onClose
            "unload" -> listener::onUnload
            "contentError" -> {
                { listener.onContentError(message!!.optString("mediaType"), message.optString("src"), message.optString("error")) }
            }
            "setOrientationProperties" -> {
                {
                    // Missing keys default to allowing orientation change and to "none" for the
                    // forced orientation.
                    listener.onSetOrientationProperties(
                        message!!.optBoolean("allowOrientationChange", true),
                        message.optString("forceOrientation", "none"),
                    )
                }
            }
            "unsupported" -> message!!.optString("feature").let { feature -> { listener.onUnsupportedFeature(feature) } }
            else -> null
        }
        if (call == null) {
            logger.w("Dropping MRAID bridge message: $json")
            // The telemetry tag is the command itself, e.g. "expand", or "malformed" when no
            // command was read.
            rendererTelemetry.track("renderer_mraid_bridge_message_dropped", command.ifEmpty { "malformed" })
            return
        }
        // The WebView check runs when the posted call executes, not when it is posted.
        mainHandler.post { if (webViewProvider() != null) call() }
    }
}
