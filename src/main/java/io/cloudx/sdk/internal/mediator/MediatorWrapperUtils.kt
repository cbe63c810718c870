/*
 * Wraps calls into mediator code so that failures come back as CXResult values instead of thrown
 * errors. Load and show check the destroyed flag, read the thread requirement, pass the work to
 * dispatchMediatorOperation, and check the flag again inside it. Load turns the mediator's two
 * callbacks into one suspended result through awaitMediatorResult. Destroy uses a caller-owned
 * AtomicBoolean, so clearing the listener and destroying run at most once per flag, with the
 * listener cleared first. Any LinkageError or Exception from mediator code becomes
 * MEDIATOR_INTERNAL_ERROR naming the operation.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until start calls either callback, and the first callback wins. A throw from start
 * before any callback becomes a failure, but if a callback already fired, the thrown error is
 * dropped.
 */
private suspend fun <T> awaitMediatorResult(
    operation: String,
    start: (onSuccess: (T) -> Unit, onError: (CloudXError) -> Unit) -> Unit,
): CXResult<T> = suspendCancellableCoroutine { continuation ->
    val completed = AtomicBoolean(false)

    // Resumes only once; later callbacks from the mediator are ignored.
    fun complete(result: CXResult<T>) {
        // compareAndSet makes the check and the set one atomic step, so callbacks racing on
        // different threads cannot both resume the continuation, which would throw.
        if (completed.compareAndSet(false, true)) {
            continuation.resumeWith(Result.success(result))
        }
    }

    try {
        start(
            { value -> complete(value.toSuccess()) },
            { error -> complete(error.toFailure()) },
        )
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch to cover missing
        // classes or methods in the mediator library.
        complete(e.toMediatorFailure(operation))
    } catch (e: Exception) {
        complete(e.toMediatorFailure(operation))
    }
}

/**
 * Falls back to the class's simple name when there is no message, for example "Mediator load
 * threw: NullPointerException".
 */
private fun Throwable.toMediatorError(operation: String): CloudXError =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError(
        message = "Mediator $operation threw: ${message ?: this::class.java.simpleName}",
        cause = this,
    )

private fun Throwable.toMediatorFailure(operation: String): CXResult.Failure =
    toMediatorError(operation).toFailure()

private fun destroyedMediatorFailure(): CXResult.Failure =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("Mediator wrapper destroyed")

internal fun destroyMediatorOnce(
    destroyed: AtomicBoolean,
    logger: CloudXLogger,
    clearListener: () -> Unit,
    destroy: () -> Unit,
) {
    if (destroyed.compareAndSet(false, true)) {
        // Each step's error is logged rather than thrown, so a failing clearListener still lets
        // destroy run.
        mediatorErrorOrNull("clear listener", clearListener)?.let { error ->
            logger.e(error.formattedMessage, error.cause)
        }
        mediatorErrorOrNull("destroy", destroy)?.let { error ->
            logger.e(error.formattedMessage, error.cause)
        }
    }
}

internal suspend fun <T> runMediatorLoad(
    isDestroyed: () -> Boolean,
    requirementProvider: () -> CloudXMediatorThreadRequirement,
    start: (onSuccess: (T) -> Unit, onError: (CloudXError) -> Unit) -> Unit,
): CXResult<T> =
    if (isDestroyed()) {
        destroyedMediatorFailure()
    } else {
        try {
            val requirement = requirementProvider()
            dispatchMediatorOperation(requirement) {
                // The flag is checked again inside the dispatched block because the wrapper may be
                // destroyed while the work waits to be dispatched.
                if (isDestroyed()) {
                    destroyedMediatorFailure()
                } else {
                    awaitMediatorResult("load", start)
                }
            }
        } catch (e: CancellationException) {
            // Rethrows if the calling coroutine itself was cancelled.
            coroutineContext.ensureActive()
            // This line is reached only when the caller is still active, so the cancellation came
            // from inside the operation and is reported as a load failure.
            e.toMediatorFailure("load")
        } catch (e: LinkageError) {
            e.toMediatorFailure("load")
        } catch (e: Exception) {
            e.toMediatorFailure("load")
        }
    }

internal suspend fun runMediatorShow(
    isDestroyed: () -> Boolean,
    requirementProvider: () -> CloudXMediatorThreadRequirement,
    show: () -> Unit,
): CXResult<Unit> =
    if (isDestroyed()) {
        destroyedMediatorFailure()
    } else {
        try {
            val requirement = requirementProvider()
            dispatchMediatorOperation(requirement) {
                if (isDestroyed()) {
                    destroyedMediatorFailure()
                } else {
                    // Success here only means that show returned without throwing.
                    show()
                    Unit.toSuccess()
                }
            }
        } catch (e: CancellationException) {
            // Rethrows if the calling coroutine itself was cancelled.
            coroutineContext.ensureActive()
            e.toMediatorFailure("show")
        } catch (e: LinkageError) {
            e.toMediatorFailure("show")
        } catch (e: Exception) {
            e.toMediatorFailure("show")
        }
    }

private inline fun mediatorErrorOrNull(
    operation: String,
    function: () -> Unit,
): CloudXError? = try {
    function()
    null
} catch (e: LinkageError) {
    e.toMediatorError(operation)
} catch (e: Exception) {
    e.toMediatorError(operation)
}

private inline fun runMediatorSafely(
    logger: CloudXLogger,
    operation: String,
    function: () -> Unit,
) {
    mediatorErrorOrNull(operation, function)?.let { error ->
        logger.e(error.formattedMessage, error.cause)
    }
}

/**
 * A destroyed wrapper reports not ready without calling isReady, and a throw from isReady is
 * logged and read as false.
 */
internal inline fun readMediatorReadiness(
    logger: CloudXLogger,
    isDestroyed: () -> Boolean,
    isReady: () -> Boolean,
): Boolean =
    if (isDestroyed()) {
        false
    } else {
        try {
            isReady()
        } catch (e: LinkageError) {
            logger.e("Failed to read mediator readiness", e)
            false
        } catch (e: Exception) {
            logger.e("Failed to read mediator readiness", e)
            false
        }
    }
