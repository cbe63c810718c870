package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * CloudX App Open adapter for Mintegral, backed by [MBSplashHandler].
 * Token-based load → `preLoadByToken`; show renders onto a per-show
 * overlay container via `MBSplashHandler.show(container, token)`.
 *
 * **Lifecycle:**
 *  - `load(params)`: validates the server extras and the bid token, then
 *    calls `preLoadByToken(adm)` on the main thread.
 *    Success → `listener.onAdLoaded(...)`, failure → `listener.onAdError(...)`.
 *  - `show(params)`: creates a fresh overlay container attached to the
 *    host activity, then `preloadHandler.show(container, token)`.
 *  - `destroy()`: removes the overlay container, detaches the listeners
 *    and calls `onDestroy()` on the splash handler.
 *
 * **Concurrency model:** SDK load/show calls hop via [runOnMain] so the
 * adapter can be invoked from a non-main thread.
 *
 * The splash SDK's show listener has no impression callback, so
 * `onAdImpression` is reported together with `onAdDisplayed` in
 * `onShowSuccessed`.
 */
internal class MintegralAppOpenAdapter(
    private val serverExtras: Bundle,
    private val adm: String,  // The Mintegral bid token
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger,
    private val createSplashHandler: (Activity?, String, String) -> MBSplashHandler = { activity, placementId, unitId ->
        if (activity != null) {
            // Builds a handler bound to the activity. load() passes null, so it never takes this
            // branch.
            MBSplashHandler(activity, placementId, unitId)
        } else {
            // This is the branch taken from load(). The handler has no activity, and show()
            // supplies the view to render into.
            MBSplashHandler(placementId, unitId)
        }
    },
    private val createOverlayContainer: (Activity) -> ViewGroup = { activity ->
        RelativeLayout(activity).also { container ->
            activity.addContentView(container, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
    },
) : CloudXAppOpenAdapter() {

    // Lazy, so the Handler is only created the first time a call arrives off the main thread.
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Splash handler created at load time and reused at show time.
    private var preloadHandler: MBSplashHandler? = null
    // Written only on the main thread in show(). It is cleared by removeContainer(), which
    // destroy() also runs on the main thread.
    private var container: ViewGroup? = null
    private var placementId: String? = null
    private var unitId: String? = null

    // destroy() may run on a different thread from the posted main-thread blocks and SDK callbacks
    // that read this flag.
    @Volatile
    private var isDestroyed = false

    // ---------------------------------------------------------------------
    // CloudX adapter contract
    // ---------------------------------------------------------------------

    override fun load(params: CloudXAdapterLoadParams) {
        // Each failed check reports exactly one onAdError and returns before any field is written,
        // so a rejected load leaves earlier state untouched.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        val mintegralPlacementId = getMintegralPlacementId(serverExtras)
        val mintegralAdUnitId = getMintegralAdUnitId(serverExtras)

        if (mintegralPlacementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (mintegralAdUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        // Set only after every check passes. show() treats a null value here as "not loaded".
        placementId = mintegralPlacementId
        unitId = mintegralAdUnitId

        logger.d("Loading app open ad for Mintegral placement: $mintegralPlacementId, adUnit: $mintegralAdUnitId")

        // The handler is created without an activity; the overlay
        // container is supplied at show time.
        val handler = createSplashHandler(null, mintegralPlacementId, mintegralAdUnitId)
        // Assigned before the preload is posted, so onLoadSuccessed can read the creative ID
        // through preloadHandler.
        preloadHandler = handler
        // The listener is attached before preLoadByToken runs, so a callback fired straight from
        // that call is not lost.
        handler.setSplashLoadListener(SplashLoadListener(mintegralPlacementId))

        runOnMain {
            // destroy() can land between the post and this block running. The check keeps a
            // torn-down handler from being preloaded.
            if (!isDestroyed) {
                handler.preLoadByToken(adm)
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val handler = preloadHandler
        val pId = placementId
        val uId = unitId

        // Readiness is checked on the caller's thread, so a not-ready error is reported
        // synchronously, before any hop to main.
        if (handler == null || pId == null || uId == null || !handler.isReady(adm)) {
            logger.w("App open ad is not loaded or ready to play")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("App open ad is not loaded or ready to play")
            )
            return
        }

        val activity = params.activity
        runOnMain {
            // Re-checked because destroy() may have run after readiness passed but before this
            // block ran.
            if (isDestroyed) return@runOnMain

            // Create a fresh overlay container per show and attach
            // it to the host activity content view; remove on
            // dismiss.
            val newContainer = createOverlayContainer(activity)
            // Stored before show() so that onShowFailed, onDismiss and destroy() can detach this
            // exact container.
            container = newContainer

            // The show listener is attached only when showing, so a handler that is only preloaded
            // gets no show callbacks.
            handler.setSplashShowListener(SplashShowListener(pId))

            logger.d("Showing app open ad for Mintegral")
            handler.show(newContainer, adm)
        }
    }

    override fun isAdReady(): Boolean {
        // destroy() sets this flag before clearing preloadHandler, so this reports false during
        // teardown as well.
        if (isDestroyed) return false
        return preloadHandler?.isReady(adm) == true
    }

    override fun destroy() {
        logger.d("Destroying app open ad")
        // Flip the kill-switch first; any queued runOnMain block
        // sees it and bails.
        isDestroyed = true

        // Remove the overlay container, then detach the listeners
        // and destroy the SDK handler.
        runOnMain {
            removeContainer()
            preloadHandler?.let { handler -> teardown(handler) }
            preloadHandler = null
        }
        listener = null
    }

    /** Stops further SDK callbacks and destroys the Mintegral handler. */
    private fun teardown(handler: MBSplashHandler) {
        // Detach our listeners first, then destroy.
        handler.setSplashLoadListener(null)
        handler.setSplashShowListener(null)
        handler.onDestroy()
    }

    private fun removeContainer() {
        // Clears the field, so a second call (for example dismiss followed by destroy) does
        // nothing.
        val c = container ?: return
        (c.parent as? ViewGroup)?.removeView(c)
        container = null
    }

    // --- Listeners ---

    private inner class SplashLoadListener(private val placementId: String) : MBSplashLoadListener {

        override fun onLoadSuccessed(mbridgeIds: MBridgeIds?, adSourceType: Int) {
            if (isDestroyed) return
            // May be null. It is passed through to the extras unchanged.
            val creativeId = preloadHandler?.getCreativeIdWithUnitId()
            logger.d("App open ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }

        override fun onLoadFailed(mbridgeIds: MBridgeIds?, reason: String?, adSourceType: Int) {
            if (isDestroyed) return
            logger.e("App open ad failed to load for Mintegral placement $placementId: $reason")
            listener?.onAdError(toMintegralError(reason))
        }

        override fun isSupportZoomOut(mbridgeIds: MBridgeIds?, supports: Boolean) {
            // No CloudX-side surface for zoom-out supported; noop.
        }
    }

    private inner class SplashShowListener(private val placementId: String) : MBSplashShowListener {

        override fun onShowSuccessed(mbridgeIds: MBridgeIds?) {
            if (isDestroyed) return
            logger.d("App open ad displayed for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFailed(mbridgeIds: MBridgeIds?, reason: String?) {
            if (isDestroyed) return
            logger.e("App open ad failed to show for Mintegral placement $placementId: $reason")
            // If we created a fresh container in `show()`, drop it
            // on failure so a future show starts from a clean slate.
            removeContainer()
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Mintegral] ${reason ?: "Ad display failed"}")
            )
        }

        override fun onDismiss(mbridgeIds: MBridgeIds?, dismissType: Int) {
            if (isDestroyed) return
            logger.d("App open ad hidden for Mintegral placement: $placementId")
            // The overlay is detached before onAdHidden, so the host sees its own content when it
            // is notified.
            removeContainer()
            listener?.onAdHidden()
        }

        override fun onAdClicked(mbridgeIds: MBridgeIds?) {
            if (isDestroyed) return
            logger.d("App open ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdTick(mbridgeIds: MBridgeIds?, millisUntilFinished: Long) {
            // We don't surface tick events; CloudX has no slot.
        }

        override fun onZoomOutPlayStart(mbridgeIds: MBridgeIds?) {
            // Zoom-out playback is not surfaced; noop.
        }

        override fun onZoomOutPlayFinish(mbridgeIds: MBridgeIds?) {
            // Zoom-out playback is not surfaced; noop.
        }
    }

    // --- Helpers ---

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline, so calls made from main take effect before
        // they return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
