/*
 * Loads a fullscreen ad for one ad unit by running a configured load plan. Groups of mediator
 * attempts are tried in order, and the attempts within a group load concurrently. The first group
 * that yields any ad supplies the standard winner, with an arbiter choosing when several load. An
 * optional Post Bid attempt then runs with that winner's revenue as its floor and replaces it on
 * success. Candidates that are not handed back are released through the wrapped AdLoader, and each
 * load call emits exactly one selection event, even for an invalid plan.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implements AdLoader by orchestrating the plan on top of cxAdLoader. cxAdLoader serves attempts
 * named by CLOUDX_MEDIATOR_NAME and also receives release and dedup clearing for every loaded ad.
 * The two factory functions build a lifecycle tracker and a wrapper for each external mediator
 * attempt. selectCandidate arbitrates between several ads from one group, and
 * orchestrationIdProvider supplies the id when the caller passes none.
 */
internal class OrchestratorAdLoader<T : FullscreenAdWrapper<*>>(
    private val adUnitId: String,
    private val adUnitName: String?,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: AdLoader<T>,
    private val createMediatorWrapper: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> CXResult<T>,
    private val createMediatorAdLifecycleTracker: (TelemetryAuctionContext) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val selectCandidate: suspend (List<OrchestratorAdCandidate<T>>) -> OrchestratorAdCandidate<T>? =
        OrchestratorCandidateSelector<T>()::select,
    private val orchestrationIdProvider: () -> String = ::randomUUID,
    private val logger: CloudXLogger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId)
) : AdLoader<T> {

    private companion object {
        @Deprecated(
            "CloudX Direct is selected from the Orchestrator candidate pool, not by mediator name."
        )
        /**
         * Compared with each attempt's mediatorName in loadAttempt. A match sends the attempt to
         * cxAdLoader without a mediator auction context, so no adapter load metric is tracked for
         * it.
         */
        const val CLOUDX_MEDIATOR_NAME = "cloudx"
    }

    /**
     * Validates the plan, runs the standard waterfall, then runs the optional Post Bid, and tracks
     * one selection event for whichever result comes out. The returned LoadedAd is a copy stamped
     * with the orchestration id, so a generated id reaches the caller as well as telemetry.
     */
    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?
    ): CXResult<LoadedAd<T>> {
        // A caller-supplied id is reused; otherwise a fresh one is drawn. Either way it becomes
        // the reqId of every mediator auction context in this load.
        val orchestrationId = orchestrationId ?: orchestrationIdProvider()
        // An invalid plan returns before any ad is requested, yet still emits a selection event
        // carrying the configuration error.
        validatePlan()?.let { failure ->
            trackSelection(orchestrationId, failure)
            return failure
        }

        logger.d(
            "Starting Orchestrator load with ${loadPlan.groups.size} standard groups, " +
                "postBid=${loadPlan.postBid?.mediatorName ?: "none"}"
        )
        var result: CXResult<OrchestratorAdCandidate<T>> = loadStandardWaterfall(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId
        )
        // Post Bid runs whether the waterfall succeeded or failed. Without a configured postBid,
        // the waterfall result stands as is.
        loadPlan.postBid?.let { postBid ->
            result = loadPostBid(
                bid = postBid,
                result = result,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId
            )
        }

        trackSelection(orchestrationId, result)
        return when (result) {
            is CXResult.Success -> CXResult.Success(
                result.value.loadedAd.copy(orchestrationId = orchestrationId)
            )

            is CXResult.Failure -> result
        }
    }

    /**
     * Groups run strictly in order, and the first group that returns a candidate ends the
     * waterfall, so later groups are never loaded. Each failed group contributes one error,
     * already collapsed by loadGroup. For example, two failed groups give MEDIATOR_NO_FILL, while
     * a single-group plan keeps that group's own error.
     */
    private suspend fun loadStandardWaterfall(
        loadStartTimeMs: Long,
        orchestrationId: String
    ): CXResult<OrchestratorAdCandidate<T>> {
        val failures = mutableListOf<CloudXError>()

        loadPlan.groups.forEachIndexed { index, group ->
            currentCoroutineContext().ensureActive()
            // One-based position used only in log messages; the second of three groups logs as
            // 2/3.
            val groupPosition = "${index + 1}/${loadPlan.groups.size}"
            logger.d(
                "Loading Orchestrator group $groupPosition with ${group.mediators.size} attempts"
            )
            val result = loadGroup(
                group = group,
                groupPosition = groupPosition,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId
            )
            when (result) {
                is CXResult.Success -> {
                    logger.i(
                        "Selected standard mediator=${result.value.attempt.mediatorName}, " +
                            "network=${result.value.loadedAd.ad.networkName}, group=$groupPosition"
                    )
                    return result.value.toSuccess()
                }

                is CXResult.Failure -> failures += result.error
            }
        }

        logger.w(
            "Standard Orchestrator waterfall exhausted after ${failures.size} failed groups"
        )
        return collapseFailures(failures)
    }

    /**
     * Loads the Post Bid attempt with the standard candidate's revenue as floor and decides which
     * candidate survives. A Post Bid success always wins. On failure, the standard candidate is
     * kept only if its wrapper still reports ready, and an expired one yields the Post Bid error.
     * With no standard candidate, the two errors collapse into MEDIATOR_NO_FILL, because that list
     * always holds two entries.
     */
    private suspend fun loadPostBid(
        bid: Config.PostBid,
        result: CXResult<OrchestratorAdCandidate<T>>,
        loadStartTimeMs: Long,
        orchestrationId: String
    ): CXResult<OrchestratorAdCandidate<T>> {
        val retained = when (result) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> null
        }
        // Null when there was no standard winner or when its ad carries no revenue; in either case
        // the Post Bid attempt loads without a floor.
        val floorRevenuePerImpressionUsd = retained?.loadedAd?.ad?.revenue
        // Records which candidate is handed back, so the finally block can tell whether the
        // standard candidate must be released. It stays null if loadAttempt throws, so
        // cancellation releases the standard candidate too.
        var selected: OrchestratorAdCandidate<T>? = null
        try {
            logger.d(
                "Loading Post Bid mediator=${bid.mediatorName}, " +
                    "floorRevenuePerImpressionUsd=${floorRevenuePerImpressionUsd ?: "none"}, " +
                    "retainedMediator=${retained?.attempt?.mediatorName ?: "none"}"
            )
            return when (
                val postBidResult = loadAttempt(
                    attempt = bid,
                    loadStartTimeMs = loadStartTimeMs,
                    orchestrationId = orchestrationId,
                    floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd
                )
            ) {
                is CXResult.Success -> {
                    selected = postBidResult.value
                    logger.i(
                        "Selected Post Bid mediator=${bid.mediatorName}, " +
                            "network=${postBidResult.value.loadedAd.ad.networkName}, " +
                            "revenue=${postBidResult.value.loadedAd.ad.revenue}, " +
                            "replacedRetainedCandidate=${retained != null}"
                    )
                    postBidResult
                }

                is CXResult.Failure -> {
                    logger.w(
                        "Failed Post Bid mediator=${bid.mediatorName}: " +
                            postBidResult.error.formattedMessage
                    )
                    // The cast holds because retained is null only when the waterfall failed.
                    if (retained == null) {
                        collapseFailures(
                            listOf(
                                (result as CXResult.Failure).error,
                                postBidResult.error
                            )
                        )
                    } else if (!retained.loadedAd.wrapper.isAdReady()) {
                        logger.w(
                            "Discarding expired standard mediator=${retained.attempt.mediatorName} " +
                                "after Post Bid failure"
                        )
                        postBidResult
                    } else {
                        logger.i(
                            "Retained standard mediator=${retained.attempt.mediatorName} after Post Bid failure"
                        )
                        selected = retained
                        retained.toSuccess()
                    }
                }
            }
        } finally {
            // The standard candidate is released unless it is the one handed back.
            if (retained !== selected) {
                // Reached when the standard candidate was replaced, discarded as expired, or
                // abandoned by an exception. With no standard candidate, both sides of the
                // identity check are null and nothing is released.
                retained?.loadedAd?.let(::release)
                retained?.let {
                    logger.d(
                        "Discarded standard mediator=${it.attempt.mediatorName} after Post Bid"
                    )
                }
            }
        }
    }

    /**
     * Starts every attempt of the group at once inside one coroutineScope. The group therefore
     * takes as long as its slowest attempt, and an exception from one attempt cancels its
     * siblings. Results keep the configured order regardless of completion order, so failures are
     * collapsed and candidates reach the arbiter in plan order.
     */
    private suspend fun loadGroup(
        group: Config.LoadGroup,
        groupPosition: String,
        loadStartTimeMs: Long,
        orchestrationId: String
    ): CXResult<OrchestratorAdCandidate<T>> {
        // A concurrent queue, because the async children may add to it from different threads. It
        // records every successful candidate, including those loaded before a sibling throws, so
        // the finally block can release them.
        val candidates = ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>()
        var selected: OrchestratorAdCandidate<T>? = null
        try {
            val results = coroutineScope {
                group.mediators.mapIndexed { index, attempt ->
                    async {
                        val entryPosition = "${index + 1}/${group.mediators.size}"
                        logger.d(
                            "Loading mediator=${attempt.mediatorName}, group=$groupPosition, " +
                                "entry=$entryPosition, timeoutMs=${attempt.timeoutMs ?: "none"}"
                        )
                        val result = loadAttempt(attempt, loadStartTimeMs, orchestrationId)
                        when (result) {
                            is CXResult.Success -> {
                                candidates += result.value
                                logger.d(
                                    "Loaded mediator=${attempt.mediatorName}, " +
                                        "network=${result.value.loadedAd.ad.networkName}, " +
                                        "revenue=${result.value.loadedAd.ad.revenue}, " +
                                        "group=$groupPosition, entry=$entryPosition"
                                )
                            }
                            is CXResult.Failure -> logger.w(
                                "Failed mediator=${attempt.mediatorName}, group=$groupPosition, " +
                                    "entry=$entryPosition: ${result.error.formattedMessage}"
                            )
                        }
                        result
                    }
                }.awaitAll()
            }

            val loaded = results.mapNotNull { (it as? CXResult.Success)?.value }
            // When no ad loaded in the group, a single attempt's error passes through unchanged,
            // while two or more failures become MEDIATOR_NO_FILL.
            if (loaded.isEmpty()) return collapseFailures(
                results.mapNotNull { (it as? CXResult.Failure)?.error }
            )

            // The arbiter is consulted only when at least two ads loaded.
            val standardWinner = if (loaded.size == 1) {
                loaded.first()
            } else {
                logger.d(
                    "Selecting ${loaded.size} candidates with the arbiter for group=$groupPosition"
                )
                selectCandidate(loaded)
            }
            // The identity lookup confirms the arbiter returned one of the loaded candidates. A
            // null or foreign result leaves selected null, so the group reports MEDIATOR_NO_FILL
            // and every loaded candidate is released.
            selected = loaded.firstOrNull { it === standardWinner }
            return selected?.toSuccess()
                ?: run {
                    logger.w(
                        "The arbiter did not select a candidate for group=$groupPosition"
                    )
                    CloudXErrorCode.MEDIATOR_NO_FILL.toFailure("No Orchestrator candidate was selected")
                }
        } finally {
            // Every loaded candidate other than the selected one is released.
            val losers = candidates.filterNot { it === selected }
            candidates.clear()
            losers.forEach { release(it.loadedAd) }
            if (losers.isNotEmpty()) {
                logger.d("Discarded ${losers.size} losing candidates for group=$groupPosition")
            }
        }
    }

    /**
     * Loads one attempt under its optional timeout and wraps the ad as a candidate. The CloudX
     * entry goes through cxAdLoader, and any other mediator goes through executeMediatorAttempt
     * with the optional floor. Ownership of a loaded candidate passes to the caller only when the
     * result is returned; before that, a timeout or a thrown exception releases it.
     */
    private suspend fun loadAttempt(
        attempt: Config.MediatorAttempt,
        loadStartTimeMs: Long,
        orchestrationId: String,
        floorRevenuePerImpressionUsd: Double? = null
    ): CXResult<OrchestratorAdCandidate<T>> {
        val timeoutMs = attempt.timeoutMs
        // Uptime-based start for this attempt alone, separate from loadStartTimeMs, so the adapter
        // metric measures only this attempt's duration.
        val mediatorLoadStartTimeMs = timeProvider.uptimeMillis()
        // Null for the CloudX entry, which both selects the cxAdLoader path and suppresses adapter
        // metrics in trackMediatorLoad. Every other attempt gets its own fresh auction context.
        val auction = attempt.takeUnless { it.mediatorName == CLOUDX_MEDIATOR_NAME }
            ?.let { mediatorAuctionContext(it, orchestrationId) }
        // Holds a loaded candidate until the attempt result is handed back, so it can be released on timeout or error.
        var ownedCandidate: OrchestratorAdCandidate<T>? = null

        // Records a successful candidate in ownedCandidate before returning. This keeps the
        // candidate reachable for release even when the timeout block's result is replaced by
        // null.
        suspend fun loadSource(): CXResult<OrchestratorAdCandidate<T>> {
            val result = if (auction == null) {
                cxAdLoader.load(
                    loadStartTimeMs = loadStartTimeMs,
                    orchestrationId = orchestrationId
                )
            } else {
                executeMediatorAttempt(attempt, auction, floorRevenuePerImpressionUsd)
            }

            return when (result) {
                is CXResult.Success -> CXResult.Success(
                    OrchestratorAdCandidate(
                        attempt = attempt,
                        loadedAd = result.value
                    )
                )
                is CXResult.Failure -> result
            }.also { candidateResult ->
                if (candidateResult is CXResult.Success) ownedCandidate = candidateResult.value
            }
        }

        return try {
            // withTimeoutOrNull yields null when timeoutMs elapses, and the elvis branch below
            // turns that into a failure. A null timeoutMs never produces null, so that branch runs
            // only after a timeout.
            val result = if (timeoutMs == null) {
                loadSource()
            } else {
                withTimeoutOrNull(timeoutMs) { loadSource() }
            }
            // Throws if the caller was cancelled even though the attempt finished. Because
            // ownedCandidate is still set at that point, the catch block releases the loaded ad
            // instead of returning it.
            currentCoroutineContext().ensureActive()
            // Ownership is cleared only after the result is tracked, which marks the hand-off to
            // the caller.
            result?.also { trackMediatorLoad(auction, mediatorLoadStartTimeMs, it) }
                ?.also { ownedCandidate = null }
                ?: run {
                    // For example, an attempt with timeoutMs 3000 that does not finish in time
                    // reports that it timed out after 3000ms, with code MEDIATOR_TIMEOUT.
                    val failure = CloudXErrorCode.MEDIATOR_TIMEOUT.toFailure("${attempt.mediatorName} attempt timed out after ${timeoutMs}ms")
                    trackMediatorLoad(auction, mediatorLoadStartTimeMs, failure)
                    ownedCandidate?.loadedAd?.let(::release)
                    failure
                }
        } catch (throwable: Throwable) {
            // Also catches cancellation. It releases any candidate this attempt still owns and
            // then rethrows, so cancellation keeps propagating.
            ownedCandidate?.loadedAd?.let(::release)
            throw throwable
        }
    }

    /**
     * Builds a wrapper and its lifecycle tracker from the attempt's auction context, then loads it
     * with the floor passed through AdWrapperLoadParams. A wrapper creation failure returns before
     * any wrapper exists. Once created, the wrapper is destroyed unless its load succeeded,
     * including when load fails or throws.
     */
    private suspend fun executeMediatorAttempt(
        attempt: Config.MediatorAttempt,
        auction: TelemetryAuctionContext,
        floorRevenuePerImpressionUsd: Double?
    ): CXResult<LoadedAd<T>> {
        val wrapper = when (
            val wrapperResult = createMediatorWrapper(
                attempt,
                createMediatorAdLifecycleTracker(auction)
            )
        ) {
            is CXResult.Success -> wrapperResult.value
            is CXResult.Failure -> return wrapperResult
        }
        var retainedWrapper = false
        return try {
            when (val result = wrapper.load(
                AdWrapperLoadParams(floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd)
            )) {
                is CXResult.Success -> {
                    retainedWrapper = true
                    // The telemetry context takes the network name reported by the ad, or null
                    // when that name is blank. This context later replaces the base one in adapter
                    // metrics and selection events.
                    CXResult.Success(
                        LoadedAd(
                            wrapper = wrapper,
                            ad = result.value,
                            telemetry = AdLoadTelemetry(
                                auction = auction.copy(
                                    networkName = result.value.networkName.ifBlank { null }
                                ),
                                auctionPayload = ""
                            ),
                            origin = AdOrigin.EXTERNAL_MEDIATOR
                        )
                    )
                }
                is CXResult.Failure -> result
            }
        } finally {
            if (!retainedWrapper) wrapper.destroy()
        }
    }

    /**
     * Every release is delegated to cxAdLoader, including ads that came from external mediator
     * wrappers.
     */
    override fun release(loadedAd: LoadedAd<out T>) {
        cxAdLoader.release(loadedAd)
    }

    override fun clearAuctionDedup(auctionId: String) {
        cxAdLoader.clearAuctionDedup(auctionId)
    }

    /**
     * Each attempt gets a new auctionId, while reqId carries the orchestration id so that all
     * attempts of one load can be correlated.
     */
    private fun mediatorAuctionContext(
        attempt: Config.MediatorAttempt,
        orchestrationId: String
    ): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = randomUUID(),
        adUnitId = adUnitId,
        adUnitName = adUnitName,
        adFormat = adType.name,
        reqId = orchestrationId,
        mediatorName = attempt.mediatorName
    )

    /**
     * Emits an AdapterLoad metric only for external mediator attempts. On success, the candidate's
     * own context, which carries the network name, is reported; on failure or timeout, the base
     * context and the converted error are reported. Duration is measured on uptime; for example, a
     * start of 1000 and a current time of 1450 give 450 ms.
     */
    private fun trackMediatorLoad(
        auction: TelemetryAuctionContext?,
        loadStartTimeMs: Long,
        result: CXResult<OrchestratorAdCandidate<T>>
    ) {
        if (auction == null) return
        val loadedAuction = (result as? CXResult.Success)?.value?.loadedAd
            ?.telemetry
            ?.auction
            ?: auction
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                auction = loadedAuction,
                loadingDurationMs = timeProvider.uptimeMillis() - loadStartTimeMs,
                error = (result as? CXResult.Failure)?.error?.toTelemetryError()
            )
        )
    }

    /**
     * Reports the outcome of one load. A winner reports its own auction context and payload with
     * no error, while a failure reports a fallback context built from the orchestration id
     * together with the error.
     */
    private fun trackSelection(
        fallbackOrchestrationId: String,
        result: CXResult<OrchestratorAdCandidate<T>>
    ) {
        val loadedAd = (result as? CXResult.Success)?.value?.loadedAd
        val selected = loadedAd?.telemetry?.auction
            ?: selectionFallbackContext(fallbackOrchestrationId)
        eventTelemetryTracker.trackOrchestratorSelection(
            auction = selected,
            auctionPayload = loadedAd?.telemetry?.auctionPayload.orEmpty(),
            error = (result as? CXResult.Failure)?.error
        )
    }

    /**
     * Uses the orchestration id as both auctionId and reqId, since no auction context exists when
     * nothing was selected.
     */
    private fun selectionFallbackContext(reqId: String): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = reqId,
        adUnitId = adUnitId,
        adUnitName = adUnitName,
        adFormat = adType.name,
        reqId = reqId
    )

    /**
     * The checks run in this order, so a plan without groups reports the first message. Without
     * them, an empty plan or group would reach collapseFailures with no errors and report
     * MEDIATOR_NO_FILL instead of a configuration error.
     */
    private fun validatePlan(): CXResult.Failure? = when {
        loadPlan.groups.isEmpty() -> invalidPlan("Orchestrator load plan has no groups")
        loadPlan.groups.any { it.mediators.isEmpty() } ->
            invalidPlan("Orchestrator load plan contains an empty group")
        else -> null
    }

    private fun invalidPlan(message: String): CXResult.Failure {
        logger.e(message)
        return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(message)
    }

    /**
     * A single error is passed on unchanged, which keeps its specific code. Zero or several errors
     * become one generic MEDIATOR_NO_FILL; for example, a timeout plus a no-fill from two attempts
     * yields MEDIATOR_NO_FILL.
     */
    private fun collapseFailures(errors: List<CloudXError>): CXResult.Failure {
        return if (errors.size == 1) {
            errors.single().toFailure()
        } else {
            CloudXErrorCode.MEDIATOR_NO_FILL.toFailure("No mediator produced an ad")
        }
    }

}
