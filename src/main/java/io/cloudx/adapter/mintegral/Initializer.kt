package io.cloudx.adapter.mintegral

import androidx.annotation.Keep

import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Keep
object Initializer : CloudXAdapterInitializer() {

    /**
     * Set true on every success path and never reset in this object.
     */
    internal val initialized = AtomicBoolean(false)

    /** True once an init call has claimed the start. Guards against re-entrant init calls. */
    private val started = AtomicBoolean(false)

    /**
     * True once the CloudX listener has been notified, success or failure. Drives the
     * replay path and the status backstop's early exit.
     */
    private val completed = AtomicBoolean(false)

    /**
     * Written under the pending lock in resolve and read by replay under the same lock, so a
     * replay always sees the result that went with completed becoming true.
     */
    @Volatile
    private var completedError: CloudXError? = null

    @Volatile
    private var completedSuccess: Boolean = false

    /** Listeners queued while init is in flight. Drained + cleared on resolution. */
    private val pending = arrayListOf<CloudXAdapterInitListener>()

    // Internal seams; defaults are used in production.
    internal var foreignInitProbe: MintegralForeignInitProbe = DefaultMintegralForeignInitProbe()
    /**
     * Coroutines launched here are never cancelled by this object. Each one ends on its own within
     * awaitCapMs.
     */
    internal var probeScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    internal var pollIntervalMs: Long = 100L
    /**
     * The same cap bounds the foreign-init poll and the status backstop separately.
     */
    internal var awaitCapMs: Long = 10000L

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras
        val testMode = params.testMode

        // Critical-section: the fast-path / start-flip / queue decision is atomic so an init
        // landing *after* native Mintegral self-resolved still replays correctly, and an init
        // landing *during* the in-flight window queues without firing SDK init twice.
        synchronized(pending) {
            // This path neither claims started nor sets completed. It answers this listener alone
            // from the live SDK status.
            if (mbridgeStatusCompleted()) {
                logger.d("Mintegral SDK already initialized (status COMPLETED)")
                initialized.set(true)
                listener.onInitialized()
                return
            }
            if (completed.get()) {
                // Already resolved earlier. Replay the result immediately.
                logger.d("Mintegral SDK init already resolved; replaying cached result")
                replay(listener)
                return
            }
            // We must atomically claim the start-flip and queue the listener. If we lose the flip
            // race (another init already in flight), we queue and let its resolution fan us out.
            if (!started.compareAndSet(false, true)) {
                logger.d("Mintegral SDK init in flight; queueing listener")
                pending += listener
                return
            }
            // The caller that wins the start also queues itself, so resolve notifies it along with
            // any listeners that arrived later.
            pending += listener
        }

        val appId = getMintegralAppId(serverExtras)
        val appKey = getMintegralAppKey(serverExtras)

        // A missing appId or appKey resolves as a failure. started and completed stay true, so
        // later initialize calls replay this failure instead of retrying.
        if (appId.isNullOrEmpty()) {
            logger.e("Mintegral appId is null or empty")
            resolve(false, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral appId is null or empty"))
            return
        }
        if (appKey.isNullOrEmpty()) {
            logger.e("Mintegral appKey is null or empty")
            resolve(false, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral appKey is null or empty"))
            return
        }

        MBridgeConstans.DEBUG = testMode

        setChannelCode(logger)

        val sdk = MBridgeSDKFactory.getMBridgeSDK()

        logger.d("Initializing Mintegral SDK v17.1.71 with appId: $appId, testMode: $testMode")

        val sdkMap = sdk.getMBConfigurationMap(appId, appKey)

        // Foreign-init yield: another mediator may already be initializing Mintegral. Instead of
        // starting a second init, poll until that init settles and resolve from its outcome.
        val foreignInFlight = try {
            foreignInitProbe.isInitInFlight(sdk)
        } catch (t: Throwable) {
            // A misbehaving probe must not crash CloudX init. Treat as "no foreign init observed"
            // and fall through to direct init.
            logger.w("Foreign-init probe threw: ${t.message}; falling through to direct init")
            null
        }
        // Only a definite true yields. Both false and null (probe threw) go straight to direct
        // init.
        if (foreignInFlight == true) {
            logger.i("CloudX detected a foreign Mintegral init in flight; yielding and polling for it to settle")
            pollForeignInitAndResolve(sdk, logger)
            return
        }

        // The application context is passed so the SDK is never handed the caller's Activity
        // context.
        callSdkInit(sdk, sdkMap, context.applicationContext, logger)
    }

    /**
     * Poll the foreign-init probe until it returns `false` (foreign init settled) or [awaitCapMs]
     * elapses, then call [resolve]. Once settled, success is read from the SDK status or
     * the probe's `isSdkInited`.
     */
    private fun pollForeignInitAndResolve(sdk: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            // On the cap, withTimeoutOrNull returns null, so the == true below turns a timeout
            // into settled = false.
            val settled = withTimeoutOrNull(awaitCapMs) {
                while (true) {
                    // The first probe runs only after one interval. With the defaults, that is at
                    // most 10000 / 100 = 100 probes before the cap.
                    delay(pollIntervalMs)
                    val stillInFlight = try {
                        foreignInitProbe.isInitInFlight(sdk)
                    } catch (t: Throwable) {
                        // Same defensive contract as the pre-check: keep polling rather than
                        // propagate the exception out of the launched coroutine.
                        logger.w("Foreign-init probe threw mid-poll: ${t.message}; keep polling")
                        null
                    }
                    // Only `false` means settled; `null` and `true` keep polling until the cap.
                    if (stillInFlight == false) return@withTimeoutOrNull true
                }
                @Suppress("UNREACHABLE_CODE")
                false
            } == true

            if (settled) {
                // Once the foreign init has settled, a null from isSdkInited counts as failure
                // unless the SDK status already reads COMPLETED.
                if (mbridgeStatusCompleted(sdk) || foreignInitProbe.isSdkInited(sdk) == true) {
                    logger.i("Foreign Mintegral init settled successfully; CloudX resolving success")
                    initialized.set(true)
                    resolve(true, null)
                } else {
                    logger.e("Foreign Mintegral init settled without success")
                    resolve(
                        false,
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            "Mintegral SDK init settled by a foreign mediator without success",
                        ),
                    )
                }
            } else {
                // Cap reached without the foreign init settling.
                logger.e("CloudX yielded to a foreign Mintegral init but it did not settle within ${awaitCapMs}ms")
                resolve(
                    false,
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Mintegral SDK init by a foreign mediator did not settle within ${awaitCapMs}ms",
                    ),
                )
            }
        }
    }

    private fun callSdkInit(
        sdk: MBridgeSDK,
        map: Map<String, String>,
        context: android.content.Context,
        logger: CloudXLogger,
    ) {
        val sdkListener = object : SDKInitStatusListener {
            override fun onInitSuccess() {
                logger.d("Mintegral SDK v17.1.71 initialized successfully")
                initialized.set(true)
                resolve(true, null)
            }

            // A null message from the SDK is replaced by a fixed fallback text.
            override fun onInitFail(errorMsg: String?) {
                val msg = errorMsg ?: "Unknown initialization error"
                logger.e("Mintegral SDK failed to initialize: $msg")
                resolve(false, CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(msg))
            }
        }

        // Wrap synchronous throws so the listeners are guaranteed to be resolved and no init
        // caller is left waiting.
        try {
            // If the SDK calls the listener synchronously inside init, completed is already true
            // afterwards and the backstop is not armed.
            sdk.init(map, context, sdkListener)
        } catch (t: Throwable) {
            logger.e("Mintegral SDK init threw: ${t.message}")
            // t.message may be null and is passed through unchanged.
            resolve(false, CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(t.message))
            return
        }

        // Reverse-race backstop: a foreign mediator's init can leave our listener orphaned while
        // the SDK itself reaches COMPLETED. Poll the SDK status every `pollIntervalMs` for up to
        // `awaitCapMs`; the first COMPLETED self-resolves CloudX. If the cap fires, the backstop
        // exits without resolving. Skipped when our own listener has already resolved.
        if (!completed.get()) {
            // If our listener resolves after this point, the loop sees completed at its next check
            // and exits without logging.
            armReverseRaceBackstop(sdk, logger)
        }
    }

    /**
     * Bounded poller that self-resolves CloudX with `true` if the SDK status flips to
     * COMPLETED before either our own [callSdkInit] listener fires OR [awaitCapMs] elapses.
     * Exits without resolving on cap — the SDK's listener stays the authority for failure.
     */
    private fun armReverseRaceBackstop(sdk: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            withTimeoutOrNull(awaitCapMs) {
                while (true) {
                    // Bail if init was already resolved elsewhere. resolve() would be a no-op
                    // anyway, but the early-out keeps the `logger.i` honest.
                    if (completed.get()) return@withTimeoutOrNull
                    delay(pollIntervalMs)
                    // Checked again after the delay because our listener may have resolved while
                    // we slept. resolve would ignore a second call anyway.
                    if (!completed.get() && mbridgeStatusCompleted(sdk)) {
                        logger.i("Mintegral init resolved via status backstop (our listener was likely orphaned by a foreign mediator)")
                        initialized.set(true)
                        resolve(true, null)
                        return@withTimeoutOrNull
                    }
                }
            }
            // Cap fired without the status flipping — exit silently.
        }
    }

    private fun replay(listener: CloudXAdapterInitListener) {
        if (completedSuccess) {
            listener.onInitialized()
        } else {
            listener.onInitializationFailed(
                completedError ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)"),
            )
        }
    }

    /**
     * Set-once resolution fan-out. Idempotent under racing completers (e.g., our own SDK callback
     * vs. the status backstop).
     */
    private fun resolve(success: Boolean, error: CloudXError?) {
        val toFanOut = synchronized(pending) {
            // Only the first resolve wins. Later callers, such as a listener callback arriving
            // after the status backstop, return here and leave the cached result and the fan-out
            // untouched.
            if (!completed.compareAndSet(false, true)) return
            completedSuccess = success
            completedError = error
            val list = pending.toList()
            pending.clear()
            list
        }
        // Listeners are called outside the lock so a slow listener doesn't block other initialize
        // calls waiting on the pending lock.
        for (listener in toFanOut) {
            if (success) listener.onInitialized() else listener.onInitializationFailed(
                error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)"),
            )
        }
    }

    private fun setChannelCode(logger: CloudXLogger) {
        try {
            // The method is looked up by name and invoked statically via reflection. Any failure
            // is only logged, and init continues without it.
            val method = Aa::class.java.getDeclaredMethod("b", String::class.java)
            method.isAccessible = true
            method.invoke(null, "Y+H6DFttYrPQYcIAicKwJQKQYrN=")
            logger.d("Channel code set successfully")
        } catch (e: Throwable) {
            logger.w("Failed to set channel code: ${e.message}")
        }
    }
}
