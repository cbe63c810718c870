package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Utility object for managing CoroutineScopes across different threads.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ThreadUtils {

    /**
     * Main thread dispatcher.
     */
    val MainDispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * Main thread dispatcher for immediate execution (no dispatch overhead when already on main thread).
     */
    val MainImmediateDispatcher: CoroutineDispatcher by lazy { Dispatchers.Main.immediate }

    /**
     * IO thread dispatcher for background operations.
     */
    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Created lazily, on first use from runOnMain.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Core scope creation function with a CoroutineExceptionHandler that logs uncaught exceptions
     * and reports them to event telemetry.
     */
    internal fun createScope(
        tag: String,
        dispatcher: CoroutineDispatcher = MainDispatcher,
    ): CoroutineScope = CoroutineScope(
        SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, throwable ->
            CXLogger.e(tag, "Uncaught coroutine exception", throwable)
            // SupervisorJob keeps one failed child from cancelling the scope or its siblings. This
            // handler sees exceptions from launch only, because async keeps its exception in its
            // Deferred. The message falls back to the class name when the throwable has none.
            val message =
                "Uncaught coroutine exception in $tag: ${throwable.message ?: throwable::class.simpleName}"
            val stackTrace = throwable.stackTraceToString()
            // Telemetry failures must not escape the exception handler.
            runCatching {
                // The error is reported only once an SDK instance exists; before that it is only
                // logged.
                CXSdk.getInstanceOrNull()?.sdkContext?.eventTelemetryTracker?.trackError(message, stackTrace)
            }
        }
    )

    /**
     * Creates a CoroutineScope with Main thread dispatcher and exception handling.
     * @param tag Tag for logging and crash reporting.
     */
    fun createMainScope(tag: String) = createScope(tag, MainDispatcher)

    /**
     * Creates a CoroutineScope with Main immediate dispatcher (executes immediately if already on main thread)
     * and exception handling.
     * @param tag Tag for logging and crash reporting.
     */
    fun createMainImmediateScope(tag: String) = createScope(tag, MainImmediateDispatcher)

    /**
     * Creates a CoroutineScope with IO thread dispatcher and exception handling.
     * @param tag Tag for logging and crash reporting.
     */
    fun createIOScope(tag: String) = createScope(tag, IODispatcher)

    /**
     * Posts a block to the main thread. Runs immediately if already on the main thread.
     */
    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs synchronously inside the caller, ahead of anything
        // already queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            // From other threads the block is queued and runs later; this call returns without
            // waiting for it.
            mainHandler.post(block)
        }
    }
}
