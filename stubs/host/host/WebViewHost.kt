/*
 * Stand-in for the device's WebView provider (Robolectric's WebView has none): androidx.webkit's
 * document-start scripts and message listeners are accepted and kept, a WebView takes the size its
 * parent lays it out at, and a page handed to loadDataWithBaseURL finishes loading as a
 * WebView reports it. No script runs, so the host (or a test) acts as the page: it posts the
 * messages the page's script would post to a bridge object.
 * Used by UnityHost and the ad SDK's tests: @Config(instrumentedPackages = ["androidx.webkit"],
 * shadows = [ShadowWebViewFeature, ShadowWebViewCompat, ShadowHostWebView]).
 */
package host

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object WebViewHost {
    val scripts = mutableListOf<Pair<WebView, String>>()
    val listeners = mutableMapOf<Pair<WebView, String>, WebViewCompat.WebMessageListener>()

    @JvmStatic fun reset() { scripts.clear(); listeners.clear() }

    /** The WebViews that received a document-start script, newest last. */
    @JvmStatic fun webViews(): List<WebView> = scripts.map { it.first }.distinct()

    /** The newest WebView with a listener for the bridge object [name], or null. */
    @JvmStatic fun withBridge(name: String): WebView? = listeners.keys.lastOrNull { it.second == name }?.first

    /** The page posts [json] to the bridge object [name]. */
    @JvmStatic fun post(view: WebView, name: String, json: String) {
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
    }
}

@Implements(WebView::class)
class ShadowHostWebView : ShadowWebView() {
    @field:RealObject lateinit var view: WebView

    /** A WebView's provider keeps the frame it is laid out at. */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @Implementation
    override protected fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // The page finishes loading on a later turn of the main thread, as WebView reports it.
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, baseUrl ?: "about:blank") }
    }

    @ForType(View::class)
    interface ViewFrame {
        @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}
