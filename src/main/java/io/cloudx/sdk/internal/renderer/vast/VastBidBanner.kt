/*
 * Loads and plays a VAST creative inside a banner slot. load launches a pipeline that resolves
 * wrappers, picks and downloads a media file sized for the slot and holds a cache lease on it. The
 * pipeline then wires a playback coordinator to the WebView through a bridge, loads the video page
 * and opens an OMID session. A success goes to onLoaded, which hands the view to the adapter
 * listener and waits for first viewability to start playback and fire impressions. A failure
 * becomes an error beacon and onAdError. destroy releases the session, scope, lease and WebView
 * once, and its flag keeps a late load result from being delivered.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * CloudX banner / MREC bid whose markup is VAST: the video plays muted inside the slot
 * ([VastInlineBannerContainer]); a tap opens the click-through, the mute control toggles sound,
 * and the impression fires once the slot is first viewable.
 */
@SuppressLint("ViewConstructor")
internal class VastBidBanner(
    private val context: Context,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val webView: VastWebView,
    private val playerConfig: PlayerConfig?,
    private val omidCreativeInfo: OmidCreativeInfo,
    private val rendererTelemetry: RendererTelemetry,
    private val slotWidthPx: Int,
    private val slotHeightPx: Int,
    private val isSkippable: Boolean,
) : CloudXAdViewAdapter() {

    private val logger = CXLogger.forComponent("VastBidBanner")
    /**
     * Main-immediate scope that runs the load pipeline and the viewability wait; cancelling it in
     * destroy stops both.
     */
    private val scope = ThreadUtils.createMainImmediateScope("VastBidBanner")
    private val mediaCache = VastMediaCache.forContext(context)
    /**
     * Shared tracker for impression, click and error beacons, given this scope, so it is tied to
     * the banner's lifetime.
     */
    private val eventTracker = VastEventTracker(CloudXHttpClient.instance(context), scope, rendererTelemetry)
    /**
     * The next four fields are set step by step during loadPipeline and stay null when an earlier
     * step fails, which is why later calls use safe calls.
     */
    private var coordinator: VastPlaybackCoordinator? = null
    private var omidSession: OmidAdSession? = null
    /**
     * Lease that keeps the downloaded file in the cache while the ad may play; it is closed in
     * destroy.
     */
    private var mediaLease: VastMediaLease? = null
    /**
     * Kept so that the failure branch in load can still reach the resolved ad's error URLs when a
     * later pipeline step fails.
     */
    private var resolved: VastResolvedAd? = null
    private var destroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        scope.launch {
            // A failure is tracked with its VAST code, if any, and beaconed only when wrapper
            // resolution already set resolved. A no-media failure beacons 403, and a failure
            // without a VAST code is sent as 900.
            when (val result = loadPipeline()) {
                is CXResult.Success -> onLoaded(result.value)
                is CXResult.Failure -> {
                    rendererTelemetry.track("renderer_load_failed", "initial_load_failure", statusCode = result.error.toVastErrorCode())
                    resolved?.ad?.errorUrls?.let { eventTracker.fireError(it, result.error.toVastErrorCode() ?: 900, null) }
                    adapterListener.onAdError(result.error)
                }
            }
        }
    }

    private suspend fun loadPipeline(): CXResult<VastInlineBannerContainer> {
        // Each step returns its own failure unchanged, so the first failing step decides the error
        // and the remaining steps do not run.
        val resolvedAd = when (val r = VastWrapperResolver(VastParser(), CloudXHttpClient.instance(context)).resolve(adm)) {
            is CXResult.Failure -> return r
            is CXResult.Success -> r.value
        }
        resolved = resolvedAd
        // Selection takes the slot size into account; a null result means no media file had a
        // usable URL and ends the load with VAST code 403.
        val media = VastMediaFileSelector.select(resolvedAd.ad.linear.mediaFiles, slotWidthPx, slotHeightPx)
            ?: return vastFailure(403, "No media file with a usable URL.")
        val file = when (val d = VastMediaDownloader(mediaCache, CloudXHttpClient.instance(context)).download(media)) {
            is CXResult.Failure -> return d
            is CXResult.Success -> d.value
        }
        // The file can leave the cache between download and acquire; a null lease ends the load
        // with code 405.
        mediaLease = mediaCache.acquire(file) ?: return vastFailure(405, "Downloaded VAST media is no longer available.")
        // Banner playback starts muted and not fullscreen; the coordinator is stored at once so
        // that clicks, impressions and the OMID session can reach it.
        val playback = VastPlaybackCoordinator(
            vastAd = resolvedAd.ad,
            assetUri = media.url,
            muted = true,
            eventTracker = eventTracker,
            rendererTelemetry = rendererTelemetry,
            listener = playbackListener,
            isFullscreen = false,
        ).also { coordinator = it }
        // The bridge carries page events into the coordinator; if the WebView cannot register it,
        // the load fails before any page is loaded.
        if (!webView.registerBridge(VastBridge(playback, rendererTelemetry))) {
            return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
        }
        // The page is built for the cached file's URL and starts muted, matching the coordinator
        // and the mute control.
        when (val loaded = webView.loadVideoHtml(VastVideoHtml.build(context, VastWebView.mediaUrlFor(file), muted = true))) {
            is CXResult.Failure -> return loaded
            is CXResult.Success<*> -> Unit
        }
        // The session is handed to the coordinator and marked loaded with this banner's
        // isSkippable flag; destroy finishes it.
        omidSession = OmidSessionFactory.videoSession(webView, resolvedAd.ad.verifications, omidCreativeInfo, OmidManager.instance(context), rendererTelemetry)
            .also { playback.omidSession = it; it.markLoaded(isSkippable, 0f) }
        return CXResult.Success(buildContainer(resolvedAd))
    }

    /**
     * Stacks the WebView, a full-size tap overlay and a bottom-start mute toggle; the overlay
     * takes every tap on the video and turns it into a click-through.
     */
    private fun buildContainer(resolvedAd: VastResolvedAd): VastInlineBannerContainer {
        val root = FrameLayout(context)
        webView.visibility = View.VISIBLE
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val tapOverlay = View(context).apply {
            setOnClickListener { openClickThrough(resolvedAd.ad.linear.clickThroughUrl) }
        }
        root.addView(tapOverlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Starts muted, like the page, and forwards each toggle to the WebView's video.
        val mute = MuteControlView(context, muted = true) { muted -> webView.setVideoMuted(muted) }
        root.addView(mute, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        return VastInlineBannerContainer(root, tapOverlay, mute)
    }

    private fun onLoaded(container: VastInlineBannerContainer) {
        // A load that completes after destroy is dropped, so the listener never receives an
        // already torn-down view.
        if (destroyed) return
        rendererTelemetry.track("renderer_load_success")
        adapterListener.onAdLoaded(container.view)
        // Playback and the impression wait until the slot is first on screen.
        val tracker = container.view.createViewabilityTracker(scope)
        scope.launch {
            // first { it } suspends until the tracker first reports true, so the video start and
            // the impression calls run at most once, in this order; if the slot never becomes
            // viewable or the scope is cancelled, none of them happen.
            tracker.isViewable().first { it }
            webView.startVideo()
            coordinator?.fireImpression()
            omidSession?.fireImpression()
            adapterListener.onAdImpression()
        }
    }

    private fun openClickThrough(url: String?) {
        // A missing click-through URL makes taps do nothing.
        url ?: return
        // Click trackers and onAdClicked fire only when the link handler succeeds; a failure is
        // only logged.
        ExternalLinkHandlerImpl(context)(url).onSuccess {
            coordinator?.fireClickTrackings()
            adapterListener.onAdClicked()
        }.onFailure { logger.w("Click-through failed: $it") }
    }

    /**
     * Every callback but onPlaybackError is ignored, and errors are only logged; they never reach
     * the adapter listener.
     */
    private val playbackListener = object : VastPlaybackCoordinator.Listener {
        override fun onDurationKnown(duration: Duration) = Unit
        override fun onPlaybackStarted() = Unit
        override fun onPlaybackResumed() = Unit
        override fun onPlaybackPaused() = Unit
        override fun onPlaybackCompleted() = Unit
        override fun onPlaybackPositionChanged(position: Duration, duration: Duration) = Unit
        override fun onPlaybackError(errorCode: Int?, message: String) {
            logger.w("Inline VAST playback error $errorCode: $message")
        }
    }

    /**
     * A second call returns at once. The OMID session finishes first, then the scope is cancelled
     * so pending work stops, and then the lease and the WebView are released. The WebView is
     * destroyed here, whereas the fullscreen activity only detaches it.
     */
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        omidSession?.finish()
        scope.cancel()
        mediaLease?.close()
        webView.destroy()
    }
}
