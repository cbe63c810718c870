package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.initialization.InitializationState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Shared queued-load resolution: waits for initialization to settle, then for the background
 * load [job], and reports the outcome through exactly one of the callbacks.
 *
 * Order: not initialized → [onFailure] with NOT_INITIALIZED; [isDone] → nothing;
 * error from [errorProvider] → [onFailure]; result from [resultProvider] → [onSuccess];
 * otherwise [onNoResult].
 */
internal suspend fun <M> resolveQueuedLoad(
        flow: StateFlow<InitializationState>,
        job: Job,
        resultProvider: () -> M?,
        errorProvider: () -> CloudXError?,
        isDone: () -> Boolean,
        onSuccess: (M) -> Unit,
        onFailure: (CloudXError) -> Unit,
        onNoResult: () -> Unit,
        logger: CloudXLogger
) {
    // Wait for state to resolve to non-Initializing before joining the background job.
    val state = flow.first { it !is InitializationState.Initializing }
    // Any settled state other than Initialized fails at once, without joining the job.
    if (state !is InitializationState.Initialized) {
        val err = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(err.formattedMessage)
        onFailure(err)
        return
    }
    // Wait for any in-flight background load to finish.
    job.join()
    // Checked only after the join, so state set by the finished job can suppress every callback
    // below.
    if (isDone()) return
    // An error takes precedence over a result: if both are set, only onFailure fires.
    val err = errorProvider()
    if (err != null) {
        onFailure(err)
        return
    }
    val result = resultProvider()
    if (result != null) {
        onSuccess(result)
    } else {
        // Neither a result nor an error was set.
        onNoResult()
    }
}
