/*
 * Renders MRAID creatives in a WebView. Before each load it installs the MRAID runtime as
 * document-start scripts; for inline placements with muting enabled it also adds a mute script and
 * a JavaScript interface. It then loads the wrapped markup and suspends until the page either
 * loads or reports an unrecoverable error. Load state, errors and clickthroughs come from
 * MraidWebViewClient and are re-exposed here, while OMID work goes through MraidOmidController.
 * Bridge messages reach an MraidBridge only after registerBridge is called. destroy runs at most
 * once, and runJavaScript does nothing after it.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.util.CXResult
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * WebView configured for MRAID ad rendering. The MRAID runtime is injected
 * as a document-start script, and bridge messages arrive through
 * `WebViewCompat.addWebMessageListener`, restricted to the allowed origin
 * and the main frame.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
    private val mraidJavaScriptBuilder: MraidJavaScriptBuilder = MraidJavaScriptBuilder(context),
    rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo,
    private val isOmidEnabled: Boolean = true,
    private val inlineVideoMuteEnabled: Boolean = true,
) : BaseWebView(context) {

    private val logger = CXLogger.forComponent("MraidWebView")
    private val omid = MraidOmidController(
        creativeInfo = omidCreativeInfo,
        omidManager = OmidManager.instance(context),
        sessionFactory = OmidSessionFactory,
        telemetry = rendererTelemetry,
    )

    /**
     * The delay is 3000 ms for interstitials and 1000 ms for every other placement type.
     */
    override val omidFlushDelayMs: Long =
        if (placementType == MraidPlacementType.INTERSTITIAL) 3_000L else 1_000L

    /**
     * Holds the script handles of the current load so they can be removed before the next load or
     * on destroy.
     */
    private val documentStartScripts = DocumentStartScriptRegistry()
    /**
     * Non-null only when init added the mute interface; destroy detaches it and sets this back to
     * null.
     */
    private var inlineVideoMuteBridge: InlineVideoMuteBridge? = null

    /**
     * Set once by destroy and never cleared, so both destroy and runJavaScript return early
     * afterwards.
     */
    private var isDestroyed = false

    /**
     * The client can tear this view down through the callback, which goes through the same
     * run-once destroy as callers do.
     */
    private val webViewClientImpl = MraidWebViewClient(
        logger,
        externalLinkHandler,
        touchTracker,
        destroyUnusableWebView = { destroy() },
        rendererTelemetry = rendererTelemetry,
    )
    /**
     * loadHtml waits on the first two of these flows and reads lastLoadError when the load fails.
     */
    val isPageLoaded = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError = webViewClientImpl.hasUnrecoverableError
    val lastLoadError = webViewClientImpl.lastLoadError
    val clickthroughEvent = webViewClientImpl.clickthroughEvent

    init {
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        with(settings) {
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            // Disable local file and content access
            allowFileAccess = false
            allowContentAccess = false
            // Allow autoplay for video creatives
            mediaPlaybackRequiresUserGesture = false
        }

        setBackgroundColor(Color.TRANSPARENT)
        installRendererTouchTracking(touchTracker)
        setWebViewClient(webViewClientImpl)
        // Uses the same predicate as installDocumentStartScripts, so the interface is present
        // exactly when the mute script is installed.
        if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
            addJavascriptInterface(
                InlineVideoMuteBridge(rendererTelemetry).also {
                    inlineVideoMuteBridge = it
                },
                "clxInlineVideoMute",
            )
        }

        // Start hidden.
        visibility = View.GONE
    }

    /**
     * Forwards messages posted to the `CloudXMRAIDBridge` listener to [bridge].
     *
     * The listener is restricted to the MRAID origin; messages from
     * subframes are logged and ignored.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: MraidBridge) {
        // The origin set matches MRAID_ALLOWED_ORIGINS, so only pages from that origin can post to
        // the bridge.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXMRAIDBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) {
                logger.w("Ignoring MRAID bridge message from subframe")
                return@addWebMessageListener
            }
            // Messages whose data is null are dropped without reaching the bridge.
            message.data?.let { bridge.postMessage(it) }
        }
    }

    fun wasTouched(): Boolean = touchTracker.wasTouched()

    fun millisSinceLastTouch(): Long? = touchTracker.millisSinceLastTouch()

    suspend fun loadHtml(
        html: String,
        advertisingId: String,
        lat: Boolean,
    ): CXResult<Unit> = coroutineScope {
        // WebView calls must run on the main thread, so the whole load sequence switches to
        // Dispatchers.Main.
        withContext(Dispatchers.Main) {
            // Scripts from any earlier load are removed first, so reloading does not leave two
            // MRAID runtimes installed.
            documentStartScripts.remove()

            // When injection is unsupported or fails, no markup is loaded and the caller gets
            // DocumentStartScriptUnsupported.
            val registration = installDocumentStartScripts(advertisingId, lat) ?: return@withContext RendererError
                .DocumentStartScriptUnsupported(TAG)
                .toCloudXError()
                .toFailure()
            documentStartScripts.replace(registration)

            // Wrap the markup in a full HTML document before loading it.
            try {
                val wrapped = wrapMarkupAsHtmlDocument(html)
                // Called before the load so it precedes the page callbacks that the load triggers.
                webViewClientImpl.markPageLoadStarted()
                // Without OMID, no script is injected, so no OMID session is opened for the page.
                loadDataWithDefaultBaseUrl(if (isOmidEnabled) omid.injectInto(wrapped) else wrapped)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stays cancelled instead of being
                // reported as LoadCallFailed.
                throw e
            } catch (e: Exception) {
                logger.e("Failed to load HTML: $e")
                return@withContext RendererError
                    .LoadCallFailed(TAG, e)
                    .toCloudXError()
                    .toFailure()
            }

            // Suspends until either flag becomes true. If the error flag arrives with loaded still
            // false, the result is lastLoadError, or UnrecoverableWebViewError when that is null.
            // If both flags are true, loaded wins and the load succeeds.
            combine(isPageLoaded, hasUnrecoverableError) { loaded, error -> loaded to error }
                .first { (loaded, error) -> loaded || error }
                .let { (loaded, _) ->
                    if (!loaded) {
                        return@withContext (lastLoadError.value
                            ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()).toFailure()
                    }
                }

            // Signal OMID once the page has finished loading.
            omid.onPageFinished(this@MraidWebView)

            // Success is returned only after the page has finished loading and OMID has been
            // notified.
            Unit.toSuccess()
        }
    }

    fun fireOmidImpression() {
        omid.fireImpression()
    }

    fun addOmidFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
        reason: String = "SDK close button HTML",
    ) {
        omid.addFriendlyObstruction(
            view = view,
            purpose = purpose,
            reason = reason,
        )
    }

    /**
     * Evaluates [js] in the MRAID creative WebView unless it has already
     * been destroyed.
     */
    fun runJavaScript(js: String) {
        if (isDestroyed) return
        // Passing no result callback discards whatever value the script returns.
        evaluateJavascript(js, null)
    }

    @SuppressLint("RequiresFeature")
    override fun destroy() {
        // A second call returns at once, so a client-triggered destroy and a caller's destroy do
        // not finish OMID twice.
        if (isDestroyed) return
        isDestroyed = true
        // The nested finally blocks make omid.finish run even if script removal throws, and
        // super.destroy run even if omid.finish throws.
        try {
            inlineVideoMuteBridge?.let {
                // Already removed or destroyed by the system.
                runCatching { removeJavascriptInterface("clxInlineVideoMute") }
                // The bridge is detached even when removing the interface failed.
                it.detach()
            }
            inlineVideoMuteBridge = null
            // Remove the installed document-start scripts.
            documentStartScripts.remove()
        } catch (e: Exception) {
            logger.e("Failed to remove document-start scripts", e)
        } finally {
            try {
                omid.finish()
            } finally {
                super.destroy()
            }
        }
    }

    /**
     * Installs the MRAID runtime (and the inline-video-mute script if applicable)
     * via [WebViewCompat.addDocumentStartJavaScript]. Returns `null` when the API
     * is unavailable or installation fails; scripts already added are removed
     * on failure.
     */
    @SuppressLint("RequiresFeature")
    private fun installDocumentStartScripts(
        advertisingId: String,
        lat: Boolean,
    ): DocumentStartScriptRegistration? {
        // Returning null here makes loadHtml fail before any markup is loaded.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            logger.e("DOCUMENT_START_SCRIPT unsupported; MRAID renderer requires document-start injection")
            return null
        }
        logger.d("Installing MRAID runtime with document-start script injection")
        // Handles are collected as each script is added so a partial install can be undone.
        val handlers = mutableListOf<ScriptHandler>()
        return try {
            handlers += WebViewCompat.addDocumentStartJavaScript(
                this,
                mraidJavaScriptBuilder.build(placementType, true, advertisingId, lat),
                MRAID_ALLOWED_ORIGINS,
            )
            // The mute script goes in after the MRAID runtime, and only under the same condition
            // that added the mute interface in init.
            if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
                handlers += WebViewCompat.addDocumentStartJavaScript(
                    this,
                    InlineVideoMuteJavaScript.SCRIPT,
                    InlineVideoMuteJavaScript.ALLOWED_ORIGINS,
                )
            }
            DocumentStartScriptRegistration(handlers)
        } catch (e: Exception) {
            // Every handle already added is removed and removal errors are ignored, so a failed
            // install leaves no scripts behind.
            handlers.forEach { runCatching { it.remove() } }
            logger.e("Failed to install MRAID document-start script", e)
            null
        }
    }

    companion object {
        const val TAG = "MraidWebView"

        /**
         * Shared by the runtime injection; the bridge listener lists the same origin.
         */
        @VisibleForTesting
        internal val MRAID_ALLOWED_ORIGINS: Set<String> = setOf("https://appassets.androidplatform.net")

        /**
         * For example, INLINE with muting enabled gives true, while INTERSTITIAL gives false
         * whatever the flag is.
         */
        @VisibleForTesting
        internal fun shouldInstallInlineVideoMute(
            placementType: MraidPlacementType,
            inlineVideoMuteEnabled: Boolean,
        ): Boolean = placementType == MraidPlacementType.INLINE && inlineVideoMuteEnabled
    }
}
