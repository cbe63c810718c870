package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker as newViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.util.ThreadUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SDK-private renderer backing for a `native` bid. Implements the public [CloudXNativeAd]
 * surface from the parsed [assets]; the [onImpression] / [onClicked] callbacks are captured at
 * construction.
 *
 * Media:
 *  - main image with a non-blank URL accepted by [RendererClickUrlPolicy] (unless [skipMedia]) →
 *    a view built by `createMediaView` (a [NativeMediaWebView] by default), exposed as [mediaView].
 *  - no usable main image → [mediaView] is null.
 *  - [skipMedia] → no media view is created; the icon is still populated.
 *
 * Click: a shared click listener is installed on each registered clickable view; it opens the
 * `link.url` click URL via [externalLinkHandler] when the URL is allowed, then fires [onClicked].
 * [prepareForInteraction] may run repeatedly: it re-installs the click listeners and re-points the
 * [ViewabilityTracker] at the new container, but an ad fires its impression at most once
 * ([impressionFired]).
 *
 * @param assets The parsed native asset payload of the bid.
 * @param externalLinkHandler Opens the click URL.
 * @param onImpression Called once on the first qualified impression in a container still bound to this ad.
 * @param onClicked Called on every click on a registered clickable view.
 * @param skipMedia When true, no media view is created.
 * @param createMediaView Builds the media view from a resolved main-image URL; injectable for tests.
 * @param createViewabilityTracker Builds the visibility tracker driving the impression; injectable
 *   for tests.
 */
internal class CloudXRendererNativeAd(
    context: Context,
    private val assets: NativeAdmAssets,
    private val externalLinkHandler: ExternalLinkHandler,
    private val onImpression: () -> Unit,
    private val onClicked: () -> Unit,
    private val logger: CloudXLogger,
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
    private val skipMedia: Boolean = false,
    @VisibleForTesting
    createMediaView: (Context, String) -> View = { ctx, url -> NativeMediaWebView(ctx, url) },
    @VisibleForTesting
    private val createViewabilityTracker: (View, CoroutineScope) -> ViewabilityTracker =
        { anchor, trackerScope -> anchor.newViewabilityTracker(trackerScope) },
) : CloudXNativeAd {

    // Main-thread scope that destroy() cancels. Its isActive flag is how prepareForInteraction and
    // the shared click listener detect a destroyed ad.
    private val scope = ThreadUtils.createMainScope("CloudXRendererNativeAd")

    private var boundContainer: WeakReference<CloudXNativeAdView>? = null
    private var impressionJob: Job? = null
    private var viewabilityTracker: ViewabilityTracker? = null
    private var clickListener: View.OnClickListener? = null
    private var installedClickableViews: List<WeakReference<View>> = emptyList()

    // Written in the impression coroutine and read on every prepareForInteraction call.
    @Volatile
    private var impressionFired = false

    override val title: String? = assets.title
    override val body: String? = assets.body
    override val advertiser: String? = assets.advertiser
    override val callToAction: String? = assets.callToAction
    override val starRating: Double? = assets.starRating

    override val icon: CloudXNativeAdImage? =
        assets.iconUrl?.takeIf { it.isNotBlank() }?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }
    override val mainImage: CloudXNativeAdImage? = null

    // Evaluated once at construction. skipMedia takes priority over any main-image URL, and a
    // blank URL yields no media view.
    private var installedMediaView: View? = run {
        if (skipMedia) return@run null
        val mainImageUrl = assets.mainImageUrl?.takeIf { it.isNotBlank() } ?: return@run null
        // Only URLs accepted by RendererClickUrlPolicy reach the media view; any other scheme is
        // rejected (not rendered, no mediaView).
        val imageUri = RendererClickUrlPolicy.toImageUrl(mainImageUrl)
        if (imageUri == null) {
            logger.w(
                "Native ad main image URL (${mainImageUrl.toLogUrlSummary()}) is not an allowed " +
                    "scheme — not rendering media view"
            )
            rendererTelemetry.track("renderer_native_image_rejected", "disallowed_scheme")
            return@run null
        }
        createMediaView(context, imageUri)
    }

    override val mediaView: View?
        get() = installedMediaView
    override val mediaContentAspectRatio: Float = 0f
    override val isVideoContent: Boolean = false
    override val isExpired: Boolean = false
    override val optionsView: View? = null

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup,
    ): Boolean {
        // Once destroyed, nothing is installed and false tells the caller the binding failed.
        if (!scope.isActive) {
            logger.w("prepareForInteraction called after destroy — ignoring")
            return false
        }
        val renderedContainer = container as? CloudXNativeAdView
        // A re-bind to a different container releases the binding of the previous one.
        val previousContainer = boundContainer?.get()
        // Compared by identity. Binding the same container again skips the release, so its
        // listeners and media-slot visibility are left as they are.
        if (previousContainer != null && previousContainer !== renderedContainer) {
            releaseContainerBinding(previousContainer)
        }
        // A container that is not a CloudXNativeAdView leaves no binding, so destroy() has no
        // container to release.
        boundContainer = renderedContainer?.let(::WeakReference)

        // Remember the clickable views so their listeners can be cleared on release, then install
        // the shared click listener on each of them.
        installedClickableViews = clickableViews.map(::WeakReference)
        val sharedClickListener = ensureClickListener()
        clickableViews.forEach { it.setOnClickListener(sharedClickListener) }

        // Impression fires at most once per ad, not per re-layout.
        if (impressionFired) return true

        // Each new binding cancels the pending impression wait and drops the old tracker, so only
        // the latest container can produce the impression.
        destroyViewabilityTracker()
        val tracker = createViewabilityTracker(container, scope)
        viewabilityTracker = tracker
        impressionJob = scope.launch {
            tracker.qualifiedImpression.first()

            // Checked again after resuming. A qualified impression that arrives after the flag was
            // set must not call onImpression twice.
            if (impressionFired) return@launch
            // A plain ViewGroup has no rendered-ad reference, so isStillBoundTo is always true for
            // it and the impression fires.
            if (!isStillBoundTo(container)) {
                // The container was rebound to another ad while the impression was pending.
                logger.d("Skipping impression — container no longer bound to this ad")
                return@launch
            }
            impressionFired = true
            onImpression()
        }
        return true
    }

    // Built once and then reused, so every registered view in every binding shares the same
    // instance and the same scope check.
    private fun ensureClickListener(): View.OnClickListener = clickListener ?: View.OnClickListener {
        if (!scope.isActive) return@OnClickListener // the listener can outlive the ad
        // Only a click URL accepted by RendererClickUrlPolicy is navigated; the click is reported
        // either way.
        val linkUrl = assets.linkUrl
        val clickUri = linkUrl?.let { RendererClickUrlPolicy.toExternalUrl(it) }
        if (clickUri == null) {
            if (linkUrl.isNullOrBlank()) {
                logger.w("Native ad clicked but link.url is missing — not navigating")
            } else {
                logger.w(
                    "Native ad clicked but link.url (${linkUrl.toLogUrlSummary()}) is not an " +
                        "allowed scheme — not navigating"
                )
            }
        } else {
            externalLinkHandler.invoke(clickUri).onFailure { error ->
                logger.e("Failed to open native ad click URL (${clickUri.toLogUrlSummary()})", error)
            }
        }
        // Runs whether navigation happened, was refused by policy or failed in
        // externalLinkHandler.
        onClicked()
    }.also { clickListener = it }

    /** Releases all view resources owned by this ad. */
    fun destroy() {
        // Cancelled first so a pending impression coroutine can no longer fire and the click
        // listener turns inert.
        scope.cancel()
        destroyViewabilityTracker()

        // Detach the media view from whatever parent it has and tear down a WebView.
        installedMediaView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            (view as? WebView)?.destroy()
        }
        installedMediaView = null

        // Must run before boundContainer and installedClickableViews are cleared, because the
        // release needs both. installedMediaView is already null here, so a still-bound container
        // always gets its media slot set to GONE.
        releaseContainerBinding(boundContainer?.get())
        boundContainer = null
        installedClickableViews = emptyList()
        clickListener = null
    }

    private fun destroyViewabilityTracker() {
        impressionJob?.cancel()
        impressionJob = null
        viewabilityTracker?.destroy()
        viewabilityTracker = null
    }

    /**
     * Releases [container]'s binding to this ad: detaches the click listeners, clears its rendered-ad
     * reference, and hides its media slot unless it holds this ad's media view. Only acts when
     * [container] is still bound to THIS ad.
     */
    private fun releaseContainerBinding(container: CloudXNativeAdView?) {
        // A container already rebound to another ad is left alone, so that ad's listeners and
        // reference survive.
        if (container == null || container.renderedNativeAd !== this) return
        installedClickableViews.forEach { it.get()?.setOnClickListener(null) }
        container.renderedNativeAd = null
        val mediaGroup = container.mediaContentViewGroup
        // The media slot stays visible only while this ad's media view is its direct child.
        // Otherwise it is hidden so no stale slot shows.
        if (mediaGroup != null && installedMediaView?.parent !== mediaGroup) {
            mediaGroup.visibility = View.GONE
        }
    }

    /**
     * True when [container] is not a [CloudXNativeAdView], or when it still renders THIS ad.
     */
    private fun isStillBoundTo(container: ViewGroup): Boolean {
        val renderedContainer = container as? CloudXNativeAdView
        return renderedContainer == null || renderedContainer.renderedNativeAd === this
    }
}
