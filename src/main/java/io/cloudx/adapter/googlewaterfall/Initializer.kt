package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.MobileAds
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader
import io.cloudx.adapter.googlewaterfall.prefetch.GoogleAdSource
import io.cloudx.adapter.googlewaterfall.prefetch.NativeLoader
import io.cloudx.adapter.googlewaterfall.prefetch.adSource
import io.cloudx.adapter.googlewaterfall.prefetch.appOpenPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.interstitialPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.rewardedPreloaderFacade
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kept so shrinking and renaming leave this object and its members intact.
 */
@Keep
object Initializer : CloudXAdapterInitializer() {

    private const val APP_ID_META_KEY = "com.google.android.gms.ads.APPLICATION_ID"
    private const val AD_MANAGER_APP_META_KEY = "com.google.android.gms.ads.AD_MANAGER_APP"

    /**
     * Volatile so a write made on one thread is seen by a later read on another.
     */
    @Volatile
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Caller thread does not matter: all work is moved onto its own IO scope and then onto Main.
     */
    override val initThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.ANY

    // Hook for tests to substitute a TestDispatcher for the IO coroutine scope.
    // Production always uses Dispatchers.IO.
    @VisibleForTesting
    internal var ioDispatcher: CoroutineContext = Dispatchers.IO

    override fun initialize(params: CloudXAdapterInitParams) {
        val context = params.context
        val logger = params.logger
        val listener = params.listener
        val serverExtras = params.serverExtras
        // SupervisorJob keeps a failing child coroutine from cancelling the Main hop launched
        // later in this scope.
        val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
        scope.launch {
            // Check manifest metadata before initializing Google SDK. Valid forms:
            //   - APPLICATION_ID present (standard AdMob app)
            //   - AD_MANAGER_APP present and true (Ad Manager app)
            // Otherwise refuse to initialize.
            val appInfo = runCatching {
                // A failed lookup counts as no metadata, which then fails the manifest check
                // below.
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            }.getOrNull()
            val appId = appInfo?.metaData?.getString(APP_ID_META_KEY)
            // Only an explicit true counts; an absent key or a missing metaData bundle gives
            // false.
            val adManagerApp = appInfo?.metaData?.getBoolean(AD_MANAGER_APP_META_KEY, false) ?: false

            // A blank APPLICATION_ID is treated the same as a missing one.
            if (appId.isNullOrBlank() && !adManagerApp) {
                logger.e(
                    "Google APPLICATION_ID (or AD_MANAGER_APP flag) missing from publisher manifest. " +
                    "See https://developers.google.com/admob/android/quick-start"
                )
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                        "APPLICATION_ID or AD_MANAGER_APP missing from manifest"
                    )
                )
                // Stops before any teardown, so a worker or registry from an earlier init stays in
                // place.
                return@launch
            }
            // Success is reported before MobileAds runs; a later throw from MobileAds.initialize
            // sends no callback.
            listener.onInitialized()

            // Defensive teardown on Main (observer is a Main-thread lifecycle object).
            // unwireProcessLifecycle is idempotent; worker/registry shutdown is guarded by null checks.
            withContext(Dispatchers.Main.immediate) {
                // Observer goes first, so its onStart cannot restart the worker being shut down
                // here.
                unwireProcessLifecycle()
                WorkerHolder.get()?.let {
                    logger.w("Existing GooglePrefetchWorker found; shutting down before re-init")
                    it.shutdown()
                    // Cleared so the guards in onInitializationComplete do not shut the same
                    // worker down twice.
                    WorkerHolder.set(null)
                }
                PreloaderHolder.get()?.let {
                    logger.w("Existing PreloaderRegistry found; shutting down before re-init")
                    it.shutdown()
                    PreloaderHolder.set(null)
                }
            }

            // Monotonic clock, unaffected by wall-clock changes; start 1000 and end 1250 log
            // 250ms.
            val adSdkInitStartTime = SystemClock.elapsedRealtime()
            try {
                // The completion callback's thread is chosen by the Google SDK, hence the hop to
                // Main below.
                MobileAds.initialize(context) { initializationStatus ->
                    val adSdkInitEndTime = SystemClock.elapsedRealtime()
                    val duration = adSdkInitEndTime.minus(adSdkInitStartTime)
                    val adSdkVersion = MobileAds.getVersion()
                    logger.d(message = "MobileAds.initialize complete ($adSdkVersion) in ${duration}ms")

                    // Hop back to Main for observer wiring and worker mutation.
                    scope.launch(Dispatchers.Main.immediate) {
                        onInitializationComplete(context, serverExtras, logger)
                    }
                }
            } catch (t: Throwable) {
                // Defensive: a broken Google SDK state must not crash the caller.
                // No listener callback here; prefetch simply stays disabled.
                logger.e("MobileAds.initialize threw; Google prefetch disabled", t)
            }
        }
    }

    internal fun onInitializationComplete(
        context: Context,
        serverExtras: Bundle?,
        logger: CloudXLogger,
    ) {
        val placements = serverExtras?.getGoogleWaterfallPlacements().orEmpty()

        // No placements at all → adapter is registered but idle. Tear down any pre-existing
        // worker and release its lifecycle observer so we don't keep a strong ref to an otherwise
        // idle worker for the host process lifetime.
        if (placements.isEmpty()) {
            logger.d("No googleWaterfallPlacements provisioned; adapter idle")
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found at init-complete with no placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            PreloaderHolder.get()?.let { old ->
                old.shutdown()
                PreloaderHolder.set(null)
            }
            // Done after the worker is cleared, so no observer keeps a reference to a stopped
            // worker.
            unwireProcessLifecycle()
            return
        }

        // Seed the shared preloader registry by wiring each fullscreen format to its PreloaderFacade.
        //
        // Stale-registry guard: if a previous PreloaderRegistry is still held, shut it down first.
        PreloaderHolder.get()?.let { oldRegistry ->
            logger.w("Existing PreloaderRegistry found at init-complete; shutting down before replacing")
            // Holder still points at the old registry until the new one is set below.
            oldRegistry.shutdown()
        }
        val registry = PreloaderRegistry(
            facades = mapOf(
                PlacementFormat.Interstitial to interstitialPreloaderFacade(),
                PlacementFormat.Rewarded to rewardedPreloaderFacade(),
                PlacementFormat.AppOpen to appOpenPreloaderFacade(),
            ),
            logger = logger,
        )
        // Started before publishing, so the holder only ever receives a running registry.
        registry.startAll(placements)
        PreloaderHolder.set(registry)

        // Only Banner, Mrec and Native reach the worker, so the fullscreen branch in loaderFactory
        // is not hit by these.
        val workerFormats = placements.filter { it.format in WORKER_FORMATS }
        if (workerFormats.isEmpty()) {
            logger.d("No banner/native placements; GooglePrefetchWorker not started")
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found with no banner/native placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            unwireProcessLifecycle()
            return
        }

        logger.d("Starting GooglePrefetchWorker with ${workerFormats.size} placements")

        // Worker lives on Main: its scope uses Dispatchers.Main.immediate.
        // The ProcessLifecycleOwner observer registration must also happen on Main.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // loaderFactory builds one loader per placement config, picking the loader type by format.
        val worker = GooglePrefetchWorker(
            placements = workerFormats,
            logger = logger,
            scope = scope,
            adLoaderFactory = { cfg: PlacementConfig ->
                val source = cfg.adSource()
                val loader: WaterfallAdLoader<*> = when (cfg.format) {
                    // Both share AdViewLoader; the ad size is chosen in buildAdView.
                    PlacementFormat.Banner,
                    PlacementFormat.Mrec -> AdViewLoader(
                        adView = buildAdView(context, cfg, source),
                        logger = logger,
                        requestFactory = source::request,
                    )
                    PlacementFormat.Native -> NativeLoader(
                        context = context,
                        adUnitId = cfg.adUnitId,
                        logger = logger,
                        requestFactory = source::request,
                    )
                    // Interstitial/Rewarded/AppOpen are served from PreloaderRegistry, not the worker pool.
                    PlacementFormat.Interstitial,
                    PlacementFormat.Rewarded,
                    PlacementFormat.AppOpen -> error("fullscreen format ${cfg.format} is served from the preloader registry")
                }
                loader
            },
        )
        // Same stale-worker guard: shut down any prior worker before replacing it.
        WorkerHolder.get()?.let { old ->
            logger.w("Existing GooglePrefetchWorker found at init-complete; shutting down before replacing")
            old.shutdown()
        }
        // Published before start, so the holder refers to it even if start fails.
        WorkerHolder.set(worker)
        worker.start()
        // From here the worker starts when the process enters the foreground and shuts down when
        // it leaves.
        wireProcessLifecycle(worker)
    }

    private fun wireProcessLifecycle(worker: GooglePrefetchWorker) {
        // Drops any prior observer so an old worker is no longer started or stopped by the process
        // lifecycle.
        unwireProcessLifecycle()
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                worker.start()
            }

            override fun onStop(owner: LifecycleOwner) {
                worker.shutdown()
            }
        }
        // Field is set at once; the registration itself may be posted to Main and run later.
        lifecycleObserver = observer
        // ProcessLifecycleOwner.get().lifecycle.addObserver asserts caller is Main — ensure it.
        runOnMain { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
    }

    // Idempotent teardown of the observer registration. Called on re-init before wiring
    // a new one (so a prior observer doesn't leak a reference to the old worker) and when
    // there are no banner/native placements.
    internal fun unwireProcessLifecycle() {
        // Returns early when nothing is registered, making repeat calls no-ops.
        val old = lifecycleObserver ?: return
        lifecycleObserver = null
        runOnMain {
            // Any failure while removing is ignored.
            runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(old) }
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // Inline on Main; otherwise posted, so the block runs after this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post(block)
    }

    private fun buildAdView(context: Context, config: PlacementConfig, source: GoogleAdSource): BaseAdView =
        source.bannerView(context).apply {
            adUnitId = config.adUnitId
            // Only Banner and Mrec have a size; any other format throws.
            adSize = when (config.format) {
                PlacementFormat.Banner -> AdSize.BANNER
                PlacementFormat.Mrec -> AdSize.MEDIUM_RECTANGLE
                else -> error("buildAdView called for non-AdView format ${config.format}")
            }
        }

    /**
     * Formats pooled by the worker; fullscreen formats come from PreloaderRegistry.
     */
    private val WORKER_FORMATS = setOf(
        PlacementFormat.Banner,
        PlacementFormat.Mrec,
        PlacementFormat.Native,
    )
}
