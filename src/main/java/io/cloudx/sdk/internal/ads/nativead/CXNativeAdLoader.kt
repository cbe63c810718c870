package io.cloudx.sdk.internal.ads.nativead

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Implementation of [CloudXNativeAdLoader] for managing native ad loading and display.
 *
 * This loader:
 * - Validates ad unit configuration during initialization
 * - Manages native ad loading, rendering, and destruction
 * - Delegates to [NativeManager] for actual ad lifecycle management
 * - Caches validation errors for delivery to listeners on the next load
 *
 * ## Thread Safety
 * - Initialization and validation happen asynchronously in [initJob]
 * - [loadAd] methods handle pre-/post-initialization scenarios via coroutines
 * - [render] is called synchronously and accesses loaded state
 *
 * @param adUnitId The ad unit identifier for this loader
 */
internal class CXNativeAdLoader(private val adUnitId: String) : CloudXNativeAdLoader {

    companion object {
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }

    @Volatile
    private var isDestroyed = false

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")

    private var placement: String? = null
    private var customData: String? = null

    /** Publisher bid request extras. */
    private val pubBidRequestExtras = PubBidRequestExtras()

    /**
     * Map storing arbitrary adapter-local parameters for native ad requests.
     * Uses ConcurrentHashMap for thread-safe access from any thread.
     */
    private val adapterLocalExtras = ConcurrentHashMap<String, Any>()

    /**
     * Cached validation failure stored as [CloudXError].
     *
     * Validation runs during initialization; if the ad unit ID is unknown or invalid, the error
     * is captured here and delivered to [nativeAdListener] on the next [loadAd] call.
     */
    private var adUnitError: CloudXError? = null

    private var nativeManager: NativeManager? = null

    @Volatile
    override var isVideoFullScreenDisabled: Boolean = false

    @Volatile
    override var isStartVideoUnmuted: Boolean = false

    @Volatile
    override var isVideoMediaControlsHidden: Boolean = false

    /**
     * Builds the additive local extras map for the next native ad network request.
     *
     * Includes all entries from [adapterLocalExtras] plus any SDK-managed boolean keys
     * ([KEY_VIDEO_FULLSCREEN_DISABLED], [KEY_START_VIDEO_UNMUTED], [KEY_VIDEO_MEDIA_CONTROLS_HIDDEN])
     * that are currently set. When set, these SDK-managed keys override entries of the same name.
     *
     * Safe to call from any context; [adapterLocalExtras] uses [java.util.concurrent.ConcurrentHashMap].
     */
    @VisibleForTesting
    internal fun buildAdapterLocalExtras(): Map<String, Any> = HashMap<String, Any>(adapterLocalExtras).apply {
        // Flags only add keys when true; a false flag leaves any adapter-local entry of the same
        // name untouched. For example, a local "video_start_unmuted" = false is kept while the
        // flag is false and replaced by true once it is set.
        if (isVideoFullScreenDisabled) put(KEY_VIDEO_FULLSCREEN_DISABLED, true)
        if (isStartVideoUnmuted) put(KEY_START_VIDEO_UNMUTED, true)
        if (isVideoMediaControlsHidden) put(KEY_VIDEO_MEDIA_CONTROLS_HIDDEN, true)
    }

    /**
     * Runs once per loader on the main scope and suspends until the SDK reaches Initialized, so
     * construction never blocks; a loader created before SDK init simply waits here.
     */
    private val initJob: Job = scope.launch {
        val initializedState = CXSdk.getInstance().initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized

        val sdkContext = initializedState.sdkContext

        when (val validateResult = sdkContext.config.validateNativeAdUnit(adUnitId)) {
            is CXResult.Success -> {
                // Placement, custom data and extras are passed as providers, so values set after
                // this point are read when each request is built.
                nativeManager = sdkContext.nativeManagerFactory.createNativeManager(
                    adUnit = validateResult.value,
                    placementProvider = { placement },
                    customDataProvider = { customData },
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                    adapterLocalExtrasProvider = { buildAdapterLocalExtras() },
                ).apply {
                    // Listeners assigned before the manager existed were only stored in their
                    // fields, so they are pushed to the new manager here.
                    nativeAdListener = this@CXNativeAdLoader.nativeAdListener
                    revenueListener = this@CXNativeAdLoader.revenueListener
                }
            }
            is CXResult.Failure -> {
                val error = validateResult.error
                // The failure is kept for the loader's lifetime; every later loadAd reports this
                // same error and no manager is ever created.
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Listeners
    // ═══════════════════════════════════════════════════════════════════════

    override var nativeAdListener: CloudXNativeAdListener? = null
        set(value) {
            field = value
            // While the manager is still null, the value stays in the field and is applied when
            // initJob creates it.
            nativeManager?.nativeAdListener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            nativeManager?.revenueListener = value
        }

    // ═══════════════════════════════════════════════════════════════════════
    // Placement & Custom Data
    // ═══════════════════════════════════════════════════════════════════════

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Loading
    // ═══════════════════════════════════════════════════════════════════════

    override fun loadAd() {
        logger.i("loadAd()")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView = null)
    }

    override fun loadAd(adView: CloudXNativeAdView) {
        logger.i("loadAd(adView)")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView)
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Rendering
    // ═══════════════════════════════════════════════════════════════════════

    override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        logger.i("render()")
        if (guardDestroyed(isDestroyed, logger, "render")) return
        // Without a manager, the failure is reported synchronously through the load-failed
        // callback, since render has no callback of its own.
        nativeManager?.render(adView, ad) ?: run {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                "render() called before ad loaded or SDK initialized"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════════════════════════════════

    override fun destroy(ad: CloudXAd) {
        logger.i("destroy(ad)")
        // Idempotent no-op if the loader is already destroyed.
        if (guardDestroyed(isDestroyed, logger, "destroy(ad)")) return
        // Releases a single ad only; the loader stays usable for further loads.
        nativeManager?.destroyAd(ad) ?: logger.w("destroy(ad) called but NativeManager not yet available — nothing to clean up")
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return

        // Set first so any call arriving during teardown is rejected by the destroyed guard.
        isDestroyed = true
        // Going through the setters also hands null to the manager before it is destroyed, so it
        // drops its listener references.
        nativeAdListener = null
        revenueListener = null

        // Destroy NativeManager
        nativeManager?.destroy()
        nativeManager = null

        // Cancel any pending operations
        initJob.cancel()
        // Cancelling the scope also drops queued loads and pending error deliveries launched by
        // loadInternal.
        scope.cancel()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Extra Parameters
    // ═══════════════════════════════════════════════════════════════════════

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Adapter-local extras
    // ═══════════════════════════════════════════════════════════════════════

    override fun setLocalExtraParameter(key: String, value: Any?) {
        // Keys that are empty or whitespace-only are rejected.
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        // A null value removes the key, so callers clear an entry by setting it to null.
        if (value == null) {
            adapterLocalExtras.remove(key)
        } else {
            adapterLocalExtras[key] = value
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Private Helpers
    // ═══════════════════════════════════════════════════════════════════════

    private fun loadInternal(adView: CloudXNativeAdView?) {
        // Deliver cached error if validation failed
        adUnitError?.let { error ->
            scope.launch {
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
            return
        }

        // If already initialized and valid, load immediately
        nativeManager?.let { manager ->
            manager.load(adView)
            return
        }

        // SDK is already known to be uninitialized; report the error without waiting.
        if (CXSdk.getInstance().initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
            return
        }

        // Otherwise, wait for initialization and then either load or surface the cached
        // validation error.
        scope.launch {
            // State is passed as getters so it is read after initialization finishes, not captured
            // at call time.
            resolveQueuedLoad(
                flow = CXSdk.getInstance().initState,
                job = initJob,
                resultProvider = { nativeManager },
                errorProvider = { adUnitError },
                isDone = { isDestroyed },
                onSuccess = { manager -> manager.load(adView) },
                onFailure = { error -> nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) },
                onNoResult = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "NativeManager unavailable after initialization"
                    )
                    logger.e(error.formattedMessage)
                    nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }
}
