package io.cloudx.adapter.googlecommon

import kotlin.time.Duration

/**
 * Lifecycle of a single placement's fill in [GooglePrefetchWorker].
 *
 * Transitions driven by the worker:
 *   Idle → Loading
 *   Loading → (load timeout) handled by the controller
 *   Backoff → Loading once [Backoff.nextAttemptAtMs] is reached
 *   Cached → Loading once the fill has expired
 *   PermanentFail is left alone by the worker.
 */
internal sealed class FillState<out T : Any> {

    /** No fill in flight and no fill available. The starting state. */
    object Idle : FillState<Nothing>()

    /** Network fill in flight. [startedAtMs] drives the worker's 61s load-timeout watcher. */
    data class Loading(val startedAtMs: Long) : FillState<Nothing>()

    /** Fill is held. */
    data class Cached<T : Any>(
        val ad: T,
        val fillTsMs: Long,
        val extracted: LoadedAdResponse,
    ) : FillState<T>()

    /**
     * Transient failure. Retried by the worker once its clock reaches
     * [nextAttemptAtMs]. [lastDelay] is the delay used for this backoff.
     */
    data class Backoff(
        val retryCount: Int,
        val nextAttemptAtMs: Long,
        val lastDelay: Duration,
    ) : FillState<Nothing>()

    /** Terminal — the worker stops touching this placement. */
    data class PermanentFail(val reason: String) : FillState<Nothing>()

}
