/*
 * Adds OMID JavaScript to creative HTML, then opens an OMID session on the WebView after page
 * load, but only if that injection worked. Call injectInto before onPageFinished, because the
 * stored injection result decides whether a session is made. Impression and obstruction calls go
 * to the current session and do nothing when there is none.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView

import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

// MRAID/OMID flags + helpers grouped in one place
internal class MraidOmidController(
    private val creativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val sessionFactory: OmidSessionFactory,
    private val telemetry: RendererTelemetry,
) {

    private var jsInjected: Boolean = false
    private var session: OmidAdSession? = null

    fun injectInto(wrappedHtml: String): String {
        val injection = omidManager.injectOmidJsIntoHtml(wrappedHtml)
        // Read later by onPageFinished, and a failed injection is also tracked.
        jsInjected = injection.injected
        if (!injection.injected) {
            telemetry.track("method_renderer_omid_js_injection_failed")
        }
        return injection.html
    }

    fun onPageFinished(webView: WebView) {
        // Ends any earlier session first, so a repeated page load does not leave two sessions
        // open.
        finish()
        if (jsInjected.not()) return
        session = sessionFactory.htmlSession(
            webView = webView,
            creativeInfo = creativeInfo,
            omidManager = omidManager,
            telemetry = telemetry,
        )
    }

    fun fireImpression() {
        session?.fireImpression()
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        session?.addFriendlyObstruction(view, purpose, reason)
    }

    fun finish() {
        session?.finish()
        // Cleared so that later calls do nothing until a new page load.
        session = null
    }
}
