/*
 * Loads a VAST video ad and runs it full screen. load() checks the ADM synchronously, then runs
 * loadPipeline on the main scope under LOAD_TIMEOUT. The pipeline resolves wrappers, picks and
 * downloads a media file, leases it from the cache, wires a VastPlaybackCoordinator to the WebView
 * bridge, loads the harness page and opens the OMID session. show() starts two coroutines at once:
 * one presents the container and one waits for the viewable-impression gate. From then on the
 * container listener and the coordinator listener move the Phase field (LOADING, PRESENTING,
 * VISIBLE, ERRORED), rewrite uiState for the overlay and show end cards once playback ends or is
 * skipped. terminalReported makes sure only the first terminal path reports to the listener, and
 * destroy() tears everything down in a fixed order.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.media.MediaMetadataRetriever
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.resolveCloseButtonDelay
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import java.io.File
import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Fullscreen VAST video ad: resolves the VAST document (following wrappers), selects and caches the
 * media file, plays it inside [VastWebView] and presents it through [VastPresenter].
 *
 * Everything runs on the main-immediate [scope]; [destroy] is idempotent.
 */
internal class VastFullscreenAd(
	private val context: Context,
	private val adm: String,
	internal val vastWebView: VastWebView,
	config: PlayerConfig?,
	private val isRewarded: Boolean,
	omidCreativeInfo: OmidCreativeInfo,
	override val listener: FullscreenAd.Listener,
	private val rendererTelemetry: RendererTelemetry,
	private val timeProviderService: TimeProviderService = TimeProviderService(),
	private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context),
	private val resolver: VastWrapperResolver = VastWrapperResolver(VastParser(), CloudXHttpClient.instance(context)),
	private val mediaCache: VastMediaCache = VastMediaCache.forContext(context),
	private val downloader: VastMediaDownloader =
		VastMediaDownloader(mediaCache, CloudXHttpClient.instance(context)),
	private val createEventTracker: (CoroutineScope) -> VastEventTracker = { trackerScope ->
		VastEventTracker(CloudXHttpClient.instance(context), trackerScope, rendererTelemetry)
	},
	private val createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { trackerScope ->
		vastWebView.createViewabilityTracker(trackerScope)
	},
	// the VAST harness page that hosts the media <video>.
	private val buildHarnessHtml: (videoUrl: String, muted: Boolean) -> String = { url, muted ->
		VastVideoHtml.build(context, url, muted)
	},
	// the bridge to the harness page, built around the playback coordinator.
	private val createBridge: (VastBridgeHandler) -> VastBridge = { handler ->
		VastBridge(handler = handler, telemetry = rendererTelemetry)
	},
	// the OMID session, opened from the parsed verification resources.
	private val createOmidSession: (List<OmidVerification>) -> OmidAdSession = { verifications ->
		OmidSessionFactory.videoSession(
			containerView = vastWebView,
			verifications = verifications,
			creativeInfo = omidCreativeInfo,
			manager = OmidManager.instance(context),
			telemetry = rendererTelemetry,
		)
	},
	// the video's duration probed from the cached file; failure → null.
	private val probeMediaDurationSeconds: (File) -> Double? = { file ->
		val retriever = MediaMetadataRetriever()
		try {
			// setDataSource throws for an unreadable or unsupported file; the catch below turns
			// that into a null duration.
			retriever.setDataSource(file.absolutePath)
			// The duration metadata is a string of milliseconds, so "15500" gives 15.5 seconds. A
			// missing value, a non-numeric value or a value of zero all yield null.
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
				?.toLongOrNull()
				?.let { millis -> millis / 1000.0 }
				?.takeIf { it > 0 }
		} catch (e: Exception) {
			null
		} finally {
			// Any exception from release is swallowed, so the value computed in the try block is
			// still returned.
			try {
				retriever.release()
			} catch (e: Exception) {
			}
		}
	},
	// the presentation surface.
	private val presenter: VastPresenter =
		VastAdActivityPresenter(VastAdActivity.Companion),
	// closes the presented container; returns whether a container was dismissed.
	private val dismissContainer: () -> Boolean = VastAdActivity.Companion::dismiss,
	// window metrics for media-file selection — the container is always full-window.
	private val screenWidthPx: Int = context.resources.displayMetrics.widthPixels,
	private val screenHeightPx: Int = context.resources.displayMetrics.heightPixels,
	// the media-file bitrate target in kbps; null → derived from the connection type.
	private val mediaTargetBitrateKbps: Int? = null,
	// how long the ad must stay viewable before the impression counts.
	private val viewableImpressionDwell: Duration = VIEWABLE_IMPRESSION_DWELL,
	private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
) : FullscreenAd {
	// Remote URL of the selected media file, null until selection succeeds; it feeds the error
	// beacons and the click macros.
	private var assetUri: String? = null

	// Compared by identity in destroy(), so only the surface this ad registered is cleared from
	// CXDebugConfig.
	private var certControlSurface: CXDebugConfig.VastCertControlSurface? = null

	// LOADING lasts until show(), PRESENTING until the container reports onVisible, and VISIBLE
	// while the ad is on screen. ERRORED is entered only from VISIBLE, after a post-load failure.
	private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

	// A normal return from presenter.present counts as DISMISSED; any non-cancellation throwable
	// counts as FAILED.
	private enum class PresentationTerminalEvent { DISMISSED, FAILED }

	// --- config, normalised once ----------
	private val scope = ThreadUtils.createMainImmediateScope("VastFullscreenAd")
	// Used only to delay the end-card close control in showEndCard.
	private val closeButtonDelay = resolveCloseButtonDelay(config?.closeDelay)
	// Combined with the VAST skipOffset by resolveSkipFloor and resolveRewardedSkipOffset; with no
	// config it contributes zero.
	private val playerSkipDelay = config?.skipDelay ?: Duration.ZERO
	private val mutedByDefault = config?.mutedByDefault ?: false
	private val configuredCtaText = config?.ctaText // null → DEFAULT_CTA_TEXT at render
	private val orientation = config?.orientation
	private val decConfig = config?.decConfig
	// Uptime captured in onAdVisible; it is the start point for the time-to-first-frame
	// measurement.
	private var visibleAtMillis: Long? = null
	// Set even when visibleAtMillis is null, so TTFF is attempted at most once per ad.
	private var ttffReported = false

	// The tracker receives this ad's scope, so work it launches there is cancelled along with the
	// scope.
	private val eventTracker = createEventTracker(scope)

	// show() waits on qualified. The gate is fed by VisibilityFeeder, by playback progress and by
	// completion.
	internal val impressionGate = VastViewableImpressionGate(viewableImpressionDwell)
	internal val visibilityTracker = createVisibilityTracker(scope)

	// Set once by destroy(). Callbacks and coroutines check it so that nothing is reported after
	// teardown.
	@Volatile
	private var destroyed = false

	// Read in destroy() to count shown ads that were closed before the impression fired.
	@Volatile
	private var impressionFired = false

	/** Null until the VAST document has been resolved. */
	private var resolvedAd: VastResolvedAd? = null
	// Held from acquisition until destroy(), which closes it on the IO dispatcher.
	internal var mediaLease: VastMediaLease? = null
	private var omidSession: OmidAdSession? = null
	// Null until loadPipeline builds it, so the coordinator?. calls elsewhere do nothing before a
	// successful load.
	internal var coordinator: VastPlaybackCoordinator? = null

	// --- presentation / UI state -------------------------------------------------------------------
	@Volatile
	private var phase: Phase = Phase.LOADING
	// Shared by deliverTerminalOnce and handlePresentationTerminalEvent; whichever path runs first
	// blocks the other.
	private var terminalReported = false
	// Becomes true when playback passes the reward threshold or completes. On dismissal it decides
	// whether onComplete is called.
	private var rewardEligible = false
	internal var videoCompleted = false

	/** Current mute state, starting from the bid's muted default. */
	internal var certMuted = mutedByDefault
	// Timer that reveals the close control if playback stalls. It is cancelled on pause, skip and
	// completion, and re-armed on resume and when the duration becomes known.
	private var escapeHatchJob: Job? = null
	private var impressionJob: Job? = null
	// The single state the container renders. Video updates copy it; end cards replace it with a
	// fresh instance.
	internal val uiState = MutableStateFlow(VastContainerUiState())

	private var endCardsPresented = false
	private var endCardController: VastEndCardController? = null
	// -1 means no end card shown yet, so the first close during playback looks at index 0 only if
	// a controller exists.
	private var endCardIndex = -1
	private var endCardCloseJob: Job? = null

	private val logger = CXLogger.forComponent("VastFullscreenAd")

	// True for VISIBLE and ERRORED; the ERRORED phase is only reached from VISIBLE.
	private val wasShown: Boolean
		get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

	/** Fetch the VAST document and media. */
	override fun load() {
		// a synchronous admission gate rejects unusable ADMs before launching the async pipeline.
		val admByteSize = adm.toByteArray(Charsets.UTF_8).size
		// Whether to reject is decided from the UTF-8 byte count. A zero-byte ADM is reported as
		// "empty_vast" and anything else as "oversize_adm", both passed as the parse reason with
		// code 100.
		if (rendererTelemetry.trackAdmSizeRejection(admByteSize)) {
			trackVastFailure(
				100,
				if (admByteSize == 0) {
					"empty_vast"
				} else {
					"oversize_adm"
				}
			)
			listener.onLoadError()
			return
		}
		// Checked before launching so an unsupported WebView fails fast, without running the
		// pipeline.
		if (!vastWebView.isBridgeSupported()) {
			logger.e("load fail: BRIDGE_UNSUPPORTED (isBridgeSupported=false)")
			rendererTelemetry.track("renderer_load_failed", "bridge_unsupported")
			listener.onLoadError()
			return
		}
		scope.launch {
			// On timeout withTimeoutOrNull cancels loadPipeline and yields null. A lease already
			// taken under NonCancellable stays in mediaLease for destroy() to release.
			val result = withTimeoutOrNull(LOAD_TIMEOUT) { loadPipeline() }
			when (result) {
				null -> {
					logger.e("load fail: LOAD_TIMEOUT after $LOAD_TIMEOUT")
					rendererTelemetry.track(
						"renderer_load_failed",
						"loading_indicator_timeout",
					)
					listener.onLoadError()
				}

				is CXResult.Success -> {
					// The creative size in bytes travels in the durationMs field.
					rendererTelemetry.track(
						"renderer_creative_size_bytes",
						durationMs = admByteSize.toLong()
					)
					rendererTelemetry.track("renderer_load_success")
					listener.onLoad()
					// Post-load WebView errors are watched only after a successful load.
					observePostLoadError()
				}

				is CXResult.Failure -> {
					logger.e("load fail (pipeline): error=${result.error} vastCode=${result.error.toVastErrorCode()}")

					// With a VAST code the failure is reported under VAST_ERROR_DOMAIN.
					// mediaReasonOverride, set inside the pipeline, replaces the default media
					// reason for that code.
					val vastCode = result.error.toVastErrorCode()
					if (vastCode != null) {
						rendererTelemetry.track(
							"renderer_load_failed",
							"initial_load_failure",
							VAST_ERROR_DOMAIN,
							vastCode,
						)
						val mediaReason = mediaReasonOverride
						trackVastFailure(vastCode, mediaReason = mediaReason)
					} else {
						emitRendererFailure(rendererTelemetry, result.error, "renderer_load_failed", "initial_load_failure")
					}
					listener.onLoadError()
				}
			}
		}
	}

	// Always records the code, then at most one reason: a parse reason takes priority and returns
	// early, otherwise a media reason. For example, 403 alone gives "no_supported_media", 403
	// after media selection failed gives "invalid_media_url", and 900 records only the code.
	private fun trackVastFailure(code: Int, parseReason: String? = null, mediaReason: String? = null) {
		rendererTelemetry.track("renderer_vast_error_code", code.toString())
		val explicitParse = parseReason
		val parse = explicitParse ?: when (code) {
			100 -> "malformed_xml"

			102 -> "version_unsupported"

			303 -> "no_ad"

			else -> null
		}
		if (parse != null) {
			rendererTelemetry.track("renderer_vast_parse_error", parse)
			return
		}
		val media = mediaReason ?: when (code) {
			201 -> "no_linear_creative"

			403 -> "no_supported_media"

			else -> null
		}
		if (media != null) {
			rendererTelemetry.track("renderer_no_compatible_media", media)
		}
	}

	/** Media-specific failure reason reported for the last load failure, if any. */
	private var mediaReasonOverride: String? = null

	/** The load work: wrapper resolution, media file selection, media download, harness load. */
	internal suspend fun loadPipeline(): CXResult<*> {
		// Reset on every run so a reason left over from an earlier failure cannot be reported.
		mediaReasonOverride = null
		val resolvedResult = resolver.resolve(adm)
		when (resolvedResult) {
			is CXResult.Failure -> {
				val code = resolvedResult.error.toVastErrorCode()
				// Only codes 300, 301 and 302 are counted as wrapper-resolution failures; every
				// failure is still returned to load().
				if (code != null && code in WRAPPER_ERROR_CODES) {
					rendererTelemetry.track(
						"renderer_vast_wrapper_resolution",
						"failed",
						VAST_ERROR_DOMAIN,
						code
					)
				}
				return resolvedResult
			}

			is CXResult.Success -> {
				val resolved = resolvedResult.value
				resolvedAd = resolved

				// A depth above zero means at least one wrapper was followed.
				if (resolved.wrapperDepth > 0) {
					rendererTelemetry.track(
						"renderer_vast_wrapper_resolution",
						"resolved"
					)
				}

				// Chooses among the linear media files using the full-window size and the target
				// bitrate. A null result means no usable URL and fails the load with 403.
				val selectedMedia = VastMediaFileSelector.select(
					mediaFiles = resolved.ad.linear.mediaFiles,
					targetWidth = screenWidthPx,
					targetHeight = screenHeightPx,
					targetBitrateKbps = resolveMediaTargetBitrate(),
				)
					?: run {
						mediaReasonOverride = "invalid_media_url"

						val failure = vastFailure(403, "No media file with a usable URL.")
						// Works here because resolvedAd was set above. After a resolver failure
						// resolvedAd is not updated, and no beacon is fired.
						fireErrorBeacon(403)
						return failure
					}
				assetUri = selectedMedia.url

				val downloaded = downloader.download(selectedMedia)

				val file = when (downloaded) {
					is CXResult.Failure -> {
						// A download error without a VAST code is beaconed as 900.
						fireErrorBeacon(downloaded.error.toVastErrorCode() ?: 900)

						return downloaded
					}

					is CXResult.Success -> downloaded.value
				}

				// the lease is taken even if the load is cancelled meanwhile, so it is always released on destroy.
				val lease = withContext(NonCancellable + ioDispatcher) {
					mediaCache.acquire(file).also { mediaLease = it }
				}

				// A null lease means the file left the cache between download and acquire; the
				// load fails with 405.
				if (lease == null) {
					rendererTelemetry.track("renderer_vast_media_missing")

					val failure = vastFailure(405, "Downloaded VAST media is no longer available.")
					fireErrorBeacon(405)

					return failure
				}

				// MediaMetadataRetriever does blocking file I/O; keep it off the main thread.
				val probedDuration = withContext(ioDispatcher) { probeMediaDurationSeconds(file) }
					?.toDuration(DurationUnit.SECONDS)
				// The duration may still be null here; the coordinator can learn it later and
				// report it through onDurationKnown.
				val playbackCoordinator = VastPlaybackCoordinator(
					vastAd = resolved.ad,
					assetUri = selectedMedia.url,
					muted = mutedByDefault,
					eventTracker = eventTracker,
					rendererTelemetry = rendererTelemetry,
					listener = createCoordinatorListener(),
					duration = probedDuration,
				).also { coordinator = it }
				// If registration fails the load fails as BridgeUnsupported, without an error
				// beacon.
				if (!vastWebView.registerBridge(createBridge(playbackCoordinator))) {
					return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
				}

				// The harness plays the cached local file, while assetUri keeps the remote URL for
				// macros and beacons.
				val html = buildHarnessHtml(VastWebView.mediaUrlFor(file), mutedByDefault)
				val loaded = vastWebView.loadVideoHtml(html)

				if (loaded !is CXResult.Success) {
					fireErrorBeacon(405)
					return loaded
				}

				if (resolved.wrapperDepth > 0) {
					rendererTelemetry.track("renderer_vast_wrapper_depth", resolved.wrapperDepth.toString())
				}

				// The OMID session opens only after the harness page loads, and the coordinator is
				// given it so playback events reach it.
				val session = createOmidSession(resolved.ad.verifications)
				omidSession = session
				playbackCoordinator.omidSession = session
				// The probed duration is preferred; otherwise the coordinator's own duration is
				// used.
				markOmidLoaded(probedDuration ?: playbackCoordinator.duration)

				return loaded
			}
		}
	}

	/**
	 * Publish OMID `loaded` with the skip offset: the rewarded grant threshold for rewarded ads,
	 * the skip floor otherwise.
	 */
	private fun markOmidLoaded(duration: Duration) {
		// Rewarded ads publish the reward threshold and other ads the skip floor. A null offset
		// means not skippable with offset 0; 5.5 s becomes 5500 ms and then 5.5f.
		val skippableOffset =
			if (isRewarded) {
				resolveRewardedSkipOffset(
					playerSkipDelay = playerSkipDelay,
					vastSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
					mediaDuration = duration,
				)
			} else {
				resolveSkipFloor(
					playerSkipDelay = playerSkipDelay,
					vastSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
					mediaDuration = duration,
				)
			}
		omidSession?.markLoaded(
			isSkippable = skippableOffset != null,
			skipOffsetSeconds = ((skippableOffset?.inWholeMilliseconds ?: 0L) / 1000.0).toFloat(),
		)
	}

	// An explicit target wins. Otherwise the target is looked up from the current connection type
	// on the IO dispatcher.
	private suspend fun resolveMediaTargetBitrate(): Int =
		mediaTargetBitrateKbps ?: withContext(ioDispatcher) {
			VastMediaFileSelector.bitrateForConnection(ConnectionInfoProvider.instance(context).getConnectionInfo()?.type)
		}

	/** Fire the VAST error URLs with the given error code. */
	private fun fireErrorBeacon(vastErrorCode: Int) {
		// Does nothing when the ad is unresolved or has no error URLs.
		resolvedAd?.ad?.errorUrls?.let { eventTracker.fireError(it, vastErrorCode, assetUri) }
	}

	/** After a successful load, watch the WebView for an unrecoverable error. */
	private fun observePostLoadError() =
		scope.launch {
			// Suspends until the flag turns true. The cancelChildren call in destroy() ends this
			// wait.
			vastWebView.hasUnrecoverableError.first { it }
			if (destroyed) return@launch

			// Cancelling the impression job stops an impression from firing after the failure.
			impressionJob?.cancel()

			val error =
				vastWebView.lastLoadError.value
					?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
			emitRendererFailure(
				rendererTelemetry,
				error,
				"renderer_render_failed",
				"post_load_failure"
			)
			fireErrorBeacon(405)
			routePostLoadFailure()
		}

	/** Route a failure after load to the listener callback that fits the current phase. */
	private fun routePostLoadFailure() {
		// From VISIBLE the phase becomes ERRORED. If a container was dismissed, the presentation
		// coroutine later reports onHide through the ERRORED branch; if not, onHide is delivered
		// here. From LOADING or PRESENTING the matching load or show error is delivered, then any
		// container is closed.
		when (phase) {
			Phase.VISIBLE -> {
				phase = Phase.ERRORED
				if (dismissContainer()) {
					rendererTelemetry.track("renderer_fullscreen_crash_close")
					return
				}
				deliverTerminalOnce { listener.onHide() }
			}

			Phase.PRESENTING, Phase.LOADING -> {
				deliverTerminalOnce { deliverPhaseFailure() }
				dismissContainer()
			}

			Phase.ERRORED -> Unit
		}
	}

	override fun show() {
		// Set before presenting so the container's onVisible is accepted by onAdVisible.
		phase = Phase.PRESENTING
		registerCertControlSurface()
		impressionJob = scope.launch {
			// feeds viewability into the impression gate until the impression qualifies.
			val visibilityFeeder = launch { VisibilityFeeder(this@VastFullscreenAd)() }
			// Suspends until the gate qualifies; cancelling this job on dismissal or failure means
			// the impression never fires.
			impressionGate.qualified.first()
			visibilityFeeder.cancel()
			// Set before the callbacks so destroy() sees the impression as fired even if a
			// callback tears the ad down.
			impressionFired = true
			coordinator?.fireImpression()
			omidSession?.fireImpression()
			listener.onImpression()
		}
		scope.launch {
			val event = try {
				// present suspends until the container goes away, so what follows runs at the end
				// of the presentation.
				presenter.present(context, buildPresentation())
				PresentationTerminalEvent.DISMISSED
			} catch (e: CancellationException) {
				impressionJob?.cancel()
				throw e
			} catch (e: Throwable) {
				PresentationTerminalEvent.FAILED
			}
			impressionJob?.cancel()
			handlePresentationTerminalEvent(event)
		}
	}

	/** The inputs the presenter needs to build the container. */
	private fun buildPresentation() =
		VastPresentation(
			webView = vastWebView,
			ctaText = if (resolvedAd?.ad?.linear?.clickThroughUrl != null) configuredCtaText ?: DEFAULT_CTA_TEXT else null,
			orientation = orientation,
			uiState = uiState,
			listener = createContainerListener(),
			rendererTelemetry = rendererTelemetry,
		)

	/**
	 * The container-surface input: control taps, the video tap surface and onVisible.
	 */
	private fun createContainerListener() =
		object : VastPresentation.Listener {
			override fun onVisible() {
				this@VastFullscreenAd.onAdVisible()
			}

			override fun onControlsReady(controls: VastOverlayControls) {
				// register the SDK overlay controls as OMID friendly obstructions.
				val session = omidSession ?: return
				// Existing obstructions are removed first, so a repeated controls callback does
				// not register duplicates.
				session.removeAllFriendlyObstructions()
				session.addFriendlyObstruction(controls.close, FriendlyObstructionPurpose.CLOSE_AD, "SDK close button")
				session.addFriendlyObstruction(
					controls.countdown,
					FriendlyObstructionPurpose.VIDEO_CONTROLS,
					"SDK countdown",
				)
				session.addFriendlyObstruction(controls.skip, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK skip button")
				controls.cta?.let { session.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "SDK CTA") }
				session.addFriendlyObstruction(
					controls.videoTapCatcher,
					FriendlyObstructionPurpose.OTHER,
					"SDK video tap surface",
				)
				session.addFriendlyObstruction(
					controls.endCardTapCatcher,
					FriendlyObstructionPurpose.OTHER,
					"SDK end card tap surface",
				)
			}

			override fun onSkip() {
				// Skip is ignored before the ad is visible and once end cards have taken over.
				if (phase != Phase.VISIBLE || endCardsPresented) return
				coordinator?.fireSkip()
				escapeHatchJob?.cancel()
				// On skip, an ad with no end cards closes outright.
				presentEndCards(dismissWhenEmpty = true)
			}

			override fun onClose() {
				if (phase != Phase.VISIBLE) return
				// Close tracking fires only while the video is playing; once end cards are
				// showing, close moves through the cards.
				if (!endCardsPresented) coordinator?.fireClose()
				val controller = endCardController
				val nextIndex = endCardIndex + 1
				// With two cards, close on card 0 shows card 1; close on card 1 finds no card 2
				// and dismisses.
				if (controller != null && controller.cardAt(nextIndex) != null) {
					// another end card follows: show it instead of closing.
					showEndCard(nextIndex)
				} else {
					dismissContainer()
				}
			}

			override fun onCtaClick() {
				this@VastFullscreenAd.openLinearClickThrough()
			}

			override fun onVideoClick() {
				this@VastFullscreenAd.openLinearClickThrough()
			}

			override fun onEndCardClick() {
				// End-card clicks use the current card's own click-through and its own tracking
				// URLs.
				val controller = endCardController ?: return
				val card = controller.cardAt(endCardIndex) ?: return
				val url = card.clickThroughUrl ?: return
				openClickThrough(url, loadStartedAtMillis = null) {
					eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros())
				}
			}
		}

	/** Open the linear creative's click-through and fire its click trackings. */
	private fun openLinearClickThrough() {
		val clickThrough = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
		openClickThrough(clickThrough, loadStartedAtMillis = null) {
			coordinator?.fireClickTrackings()
		}
	}

	/**
	 * Open [url] externally; on success track the click, run [onTrackings] and notify the listener.
	 */
	private fun openClickThrough(url: String, loadStartedAtMillis: Long? = null, onTrackings: () -> Unit) {
		// The click, its trackings and the listener's onClick happen only when the link opens
		// successfully.
		val openResult = externalLinkHandler(url)
		if (openResult.isSuccess) {
			// A missing or non-positive start gives no latency. A start of 1000 with uptime 1350
			// reports 350 ms.
			rendererTelemetry.trackWebViewClick(
				url,
				loadStartedAtMillis?.takeIf { it > 0L }?.let { start ->
					(timeProviderService.uptimeMillis() - start).coerceAtLeast(0L)
				},
			)
			onTrackings()
			listener.onClick()
		}
		openResult.exceptionOrNull()
			?.let {
				rendererTelemetry.track(
					"method_renderer_navigation_denied",
					"external_open_failed",
				)
			}
	}

	/**
	 * Navigation handler for the current end card: opens the creative's click externally and fires
	 * the card's click trackings. Returns whether the navigation was consumed.
	 */
	internal fun routeEndCardCreativeClick(resolvedUrl: String, loadStartedAtMillis: Long): Boolean {
		// Returns false, meaning the navigation is not consumed, when no end card is current.
		val controller = endCardController ?: return false
		val card = controller.cardAt(endCardIndex) ?: return false
		openClickThrough(resolvedUrl, loadStartedAtMillis) {
			eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros())
		}
		return true
	}

	/** The macro values for user-interaction events. */
	private fun clickMacros() =
		VastMacroValues(
			coordinator?.position,
			assetUri,
			null,
			null,
		)

	private fun onAdVisible() {
		// Only the first onVisible that arrives while PRESENTING takes effect, and only if the ad
		// is not destroyed or finished.
		if (destroyed || terminalReported || phase != Phase.PRESENTING) return
		phase = Phase.VISIBLE
		visibleAtMillis = timeProviderService.uptimeMillis()
		rendererTelemetry.track("renderer_render_success")
		listener.onShow()
		// playback starts only once the container is visible.
		if (!destroyed) {
			vastWebView.startVideo()
			scheduleEscapeHatch()
		}
	}

	/** Time to first frame: from the container becoming visible to the first playback start. */
	private fun reportTtff() {
		if (ttffReported) return
		ttffReported = true
		val started = visibleAtMillis ?: return
		rendererTelemetry.track(
			"renderer_video_ttff_ms",
			durationMs = (timeProviderService.uptimeMillis() - started).coerceAtLeast(0L),
		)
	}

	/**
	 * Arm a timer for the expected end of playback (remaining media time plus slack, or a fixed
	 * fallback when the duration is unknown), in case playback stalls without completing.
	 */
	private fun scheduleEscapeHatch() {
		// With a 30 s duration at position 12 s the wait is 18 s plus 5 s of slack, 23 s in all.
		// With an unknown or zero duration the wait is 60 s.
		escapeHatchJob?.cancel()
		val duration = coordinator?.duration ?: Duration.ZERO
		val position = coordinator?.position ?: Duration.ZERO
		val wait =
			if (duration.isPositive()) {
				(duration - position).coerceAtLeast(Duration.ZERO) + ESCAPE_HATCH_SLACK
			} else {
				ESCAPE_HATCH_FALLBACK
			}
		escapeHatchJob =
			scope.launch {
				delay(wait)
				// playback did not finish in time: let the user leave.
				uiState.value = uiState.value.copy(closeVisible = true)
			}
	}

	private fun createCoordinatorListener() =
		object : VastPlaybackCoordinator.Listener {
			override fun onPlaybackStarted() {
				// The CTA is shown on each playback start while visible, but only if the linear
				// creative has a click-through.
				if (phase != Phase.VISIBLE) return
				reportTtff()
				val hasCta = resolvedAd?.ad?.linear?.clickThroughUrl != null
				uiState.value = uiState.value.copy(ctaVisible = hasCta, ctaEnabled = hasCta)
			}

			override fun onPlaybackPaused() {
				// Pausing stops the stall timer; onPlaybackResumed arms it again with the
				// remaining time.
				escapeHatchJob?.cancel()
			}

			override fun onPlaybackResumed() {
				if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
			}

			override fun onPlaybackPositionChanged(
				position: Duration,
				duration: Duration,
			) {
				// The gate receives progress before the guard below, so it sees progress even
				// while end cards show or the ad is not yet visible.
				impressionGate.onPlaybackProgress(position)
				if (videoCompleted || endCardsPresented || phase != Phase.VISIBLE) return
				uiState.value =
					if (isRewarded) {
						// The threshold is recomputed on every tick with the current duration,
						// because the duration may become known late.
						val rewardAt =
							resolveRewardedSkipOffset(
								playerSkipDelay = playerSkipDelay,
								vastSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
								mediaDuration = duration,
							)
						// the reward is earned once playback passes the grant threshold.
						if (rewardAt != null && position >= rewardAt) rewardEligible = true
						rewardedUiState(position, duration, rewardAt)
					} else {
						interstitialUiState(position, duration)
					}
			}

			override fun onPlaybackCompleted() {
				if (destroyed || endCardsPresented) return
				// Completion credits the gate with the full duration.
				impressionGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
				rewardEligible = true
				videoCompleted = true
				escapeHatchJob?.cancel()
				// On completion, an ad with no end cards shows only its close control.
				presentEndCards(dismissWhenEmpty = false)
			}

			override fun onPlaybackError(vastErrorCode: Int?, message: String) {
				if (destroyed) return
				// Media errors are reported under VAST_MEDIA_ERROR_DOMAIN and then routed like any
				// other post-load failure.
				rendererTelemetry.track("renderer_render_failed", "post_load_failure", VAST_MEDIA_ERROR_DOMAIN, vastErrorCode)
				routePostLoadFailure()
			}

			override fun onDurationKnown(duration: Duration) {
				// the escape-hatch wait depends on the duration: re-arm it.
				if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
			}
		}

	private fun rewardedUiState(
		position: Duration,
		total: Duration,
		skipOffset: Duration?,
	): VastContainerUiState {
		// With no reward threshold the countdown tracks remaining media time. For total 30 s at
		// position 12.3 s, 17.7 s remain, giving a countdown of 18 and progress 0.59.
		if (skipOffset == null) {
			val remaining = (total - position).coerceAtLeast(Duration.ZERO)
			return uiState.value.copy(
				countdownSeconds = if (total.isPositive()) ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt() else null,
				progress = if (total.isPositive()) (remaining / total).toFloat() else 1f,
				skipVisible = false,
			)
		}
		// With a threshold of 15 s at position 12.3 s, 2.7 s remain, giving a countdown of 3 and
		// progress 0.18. From the threshold on, the countdown clears and close appears.
		val toReward = skipOffset - position
		return if (toReward.isPositive()) {
			uiState.value.copy(
				countdownSeconds = ceil(toReward.toDouble(DurationUnit.SECONDS)).toInt(),
				progress = (toReward / skipOffset).toFloat(),
				skipVisible = false,
			)
		} else {
			uiState.value.copy(countdownSeconds = null, closeVisible = true)
		}
	}

	private fun interstitialUiState(
		position: Duration,
		total: Duration,
	): VastContainerUiState {
		// With a 5 s floor at position 3.2 s, 1.8 s remain, giving a countdown of 2 and progress
		// 0.36. Past the floor the skip button appears.
		val skipOffset =
			resolveSkipFloor(
				playerSkipDelay = playerSkipDelay,
				vastSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
				mediaDuration = total,
			)
		val remaining = skipOffset - position
		return if (remaining.isPositive()) {
			uiState.value.copy(
				countdownSeconds = ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt(),
				progress = (remaining / skipOffset).toFloat(),
				skipVisible = false,
			)
		} else {
			uiState.value.copy(countdownSeconds = null, skipVisible = true)
		}
	}

	/**
	 * Show the end cards after playback ends or is skipped. Without cards the container is either
	 * dismissed ([dismissWhenEmpty]) or just shows its close control.
	 */
	private fun presentEndCards(dismissWhenEmpty: Boolean) {
		// Set first so the playback, skip and close handlers switch to end-card behaviour even
		// when there are no cards.
		endCardsPresented = true
		val resolved = resolvedAd
		// With no resolved ad no end cards can be built, so the container is closed.
		if (resolved == null) {
			dismissContainer()
			return
		}
		val controller = VastEndCardController(resolved.ad, decConfig, screenWidthPx, screenHeightPx)
		endCardController = controller
		if (controller.cards.isEmpty()) {
			if (dismissWhenEmpty) {
				dismissContainer()
			} else {
				// A fresh state clears countdown, skip and CTA and leaves only close.
				uiState.value = VastContainerUiState(closeVisible = true)
			}
			return
		}
		showEndCard(0)
	}

	/**
	 * Load end card [index] into the webview and configure the overlay for it; the close control
	 * appears after the close-button delay.
	 */
	private fun showEndCard(index: Int) {
		val controller = endCardController ?: return
		val card = controller.cardAt(index) ?: return
		endCardIndex = index
		vastWebView.loadEndCardHtml(card.html)
		rendererTelemetry.track("renderer_end_card_shown", card.kind)
		// The navigation handler is installed only for cards that route creative clicks; for other
		// cards it is cleared.
		vastWebView.setEndCardNavigationHandler(if (card.routesCreativeClick) this::routeEndCardCreativeClick else null)
		// creativeView fires each time a card is shown, using the video's macro values.
		eventTracker.fireTrackingEvent(VastTrackingEvent.CREATIVE_VIEW, card.creativeViewUrls, clickMacros())
		uiState.value =
			VastContainerUiState(
				closeVisible = closeButtonDelay <= Duration.ZERO,
				ctaClickable = card.clickThroughUrl != null,
			)
		// The previous card's timer is cancelled so it cannot reveal close early on this card.
		endCardCloseJob?.cancel()
		if (closeButtonDelay > Duration.ZERO) {
			endCardCloseJob =
				scope.launch {
					delay(closeButtonDelay)
					uiState.value = uiState.value.copy(closeVisible = true)
				}
		}
	}

	private fun handlePresentationTerminalEvent(event: PresentationTerminalEvent) {
		if (destroyed || terminalReported) return
		terminalReported = true
		// After a post-load failure the listener gets only onHide.
		if (phase == Phase.ERRORED) {
			listener.onHide()
			return
		}
		// When rewardEligible is true, onComplete precedes onHide whether or not the ad is
		// rewarded. A rewarded ad dismissed before eligibility records a forfeit.
		if (event == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE) {
			if (rewardEligible) {
				listener.onComplete()
			} else if (isRewarded) {
				rendererTelemetry.track("fullscreen_reward_forfeit")
			}
			listener.onHide()
			return
		}
		// Reached for a failed presentation or a dismissal before the ad became visible.
		rendererTelemetry.track("renderer_render_failed", "presentation_failure")
		deliverPhaseFailure()
	}

	/** Report a failure with the listener callback that fits the current phase. */
	private fun deliverPhaseFailure() {
		// The phase decides the callback: load error before show, show error while presenting,
		// hide once shown.
		when (phase) {
			Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
			Phase.LOADING -> listener.onLoadError()
			Phase.PRESENTING -> listener.onShowError()
		}
	}

	// Delivers at most one terminal listener callback.
	private inline fun deliverTerminalOnce(deliver: () -> Unit) {
		if (terminalReported) return
		terminalReported = true
		deliver()
	}

	/**
	 * Idempotent teardown: stops measurement, finishes the OMID session and destroys the WebView,
	 * then releases the remaining resources off the main thread.
	 */
	@Synchronized
	override fun destroy() {
		// @Synchronized together with this flag makes repeated or concurrent calls tear down once.
		if (destroyed) return
		destroyed = true
		if (certControlSurface != null && CXDebugConfig.vastCertControlSurface === certControlSurface) {
			CXDebugConfig.vastCertControlSurface = null
		}
		certControlSurface = null
		// counted only for an ad that was shown.
		if (wasShown && !impressionFired) rendererTelemetry.track("renderer_close_before_impression")
		// Unfired events are reported before cancelChildren stops the coordinator's pending work.
		coordinator?.reportUnfiredEvents()
		// Only the children are cancelled, so the scope can still run the teardown coroutine
		// below; invokeOnCompletion cancels the scope afterwards.
		scope.coroutineContext.cancelChildren()
		// Each finally block lets the next step run even if an earlier one throws. The order is
		// viewability tracker, OMID session, WebView, then media lease.
		scope.launch {
			try {
				visibilityTracker.destroy()
			} finally {
				try {
					omidSession?.finish()
				} finally {
					try {
						vastWebView.destroy()
					} finally {
						withContext(ioDispatcher) {
							mediaLease?.close()
						}
					}
				}
			}
		}.invokeOnCompletion { scope.cancel() }
	}

	private fun registerCertControlSurface() {}

	companion object {
		/** The CTA text when the bid's `ctaText` is absent. */
		const val DEFAULT_CTA_TEXT = "Learn More"
		const val TAG = "VastFullscreenAd"
		const val VAST_ERROR_DOMAIN = "io.cloudx.vast"
		const val VAST_MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"
		const val VIEWABLE_IMPRESSION_VISIBLE_PERCENT = 50f
		/**
		 * Bounds the whole load pipeline, from wrapper resolution through the harness load.
		 */
		val LOAD_TIMEOUT = 30.seconds
		val ESCAPE_HATCH_SLACK = 5.seconds
		val ESCAPE_HATCH_FALLBACK = 60.seconds
		val VIEWABLE_IMPRESSION_DWELL = 2.seconds
		/**
		 * Resolver failure codes that are also tracked as wrapper-resolution failures in
		 * loadPipeline.
		 */
		val WRAPPER_ERROR_CODES = setOf(300, 301, 302)
	}
}
