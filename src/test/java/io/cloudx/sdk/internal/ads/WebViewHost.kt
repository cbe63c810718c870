package io.cloudx.sdk.internal.ads

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the device's WebView provider (androidx.webkit under Robolectric has none):
 * it accepts document-start scripts and message listeners, and lets a test act as the page —
 * finish loading, post bridge messages — the way a real WebView would.
 */
object WebViewHost {
    val scripts = mutableListOf<Pair<WebView, String>>()
    val listeners = mutableMapOf<Pair<WebView, String>, WebViewCompat.WebMessageListener>()

    fun reset() { scripts.clear(); listeners.clear() }

    /** The WebViews that received a document-start script, newest last. */
    fun webViews(): List<WebView> = scripts.map { it.first }.distinct()

    /** The page finished loading, as WebView reports it. */
    fun finishPage(view: WebView) {
        shadowOf(view).webViewClient.onPageFinished(view, "https://appassets.androidplatform.net/")
    }

    /** The page posts [json] to the bridge object [name]. */
    fun post(view: WebView, name: String, json: String) {
        listeners.getValue(view to name).onPostMessage(view, WebMessageCompat(json), Uri.parse(ORIGIN), true, NoReply)
    }

    private const val ORIGIN = "https://appassets.androidplatform.net"

    private object NoReply : JavaScriptReplyProxy() {
        override fun postMessage(data: String) = Unit
        override fun postMessage(data: ByteArray) = Unit
    }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = true
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler {
            WebViewHost.scripts += view to script
            return ScriptHandler { }
        }

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            WebViewHost.listeners[view to name] = listener
        }

        @JvmStatic @Implementation
        fun removeWebMessageListener(view: WebView, name: String) {
            WebViewHost.listeners.remove(view to name)
        }
    }
}
