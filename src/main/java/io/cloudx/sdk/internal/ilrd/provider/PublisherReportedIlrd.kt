package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * [IlrdProvider] implementation for revenue reported by the host app.
 *
 * This provider registers no mediation-framework callback. It re-emits values passed to
 * [report] via the shared [IlrdProviderEvent] contract.
 */
internal class PublisherReportedIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    /**
     * Events do not use this value; each event's platform comes from the reported data.
     */
    override val platform = IlrdProvider.Platform.PublisherReported

    // No replay; up to 64 pending events, dropping the oldest when the buffer is full.
    private val _events: MutableSharedFlow<IlrdProviderEvent> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    // Written by subscribe()/unsubscribe() and read by report() from other threads.
    @Volatile private var subscribed = false

    /**
     * This only sets the flag. After unsubscribe has cancelled the scope, report keeps returning
     * false even if subscribe is called again.
     */
    override fun subscribe(): CXResult<Unit> {
        subscribed = true
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        subscribed = false
        // Cancels pending emits; the scope stays inactive afterwards.
        scope.cancel()
        return Unit.toSuccess()
    }

    /**
     * Emits [data] as an [IlrdProviderEvent] on [scope].
     *
     * @return `true` when the impression was accepted; `false` when the provider isn't
     *   subscribed or the scope is no longer active.
     */
    fun report(data: CloudXRevenueData): Boolean {
        // Both checks are needed. The flag rejects reports made before subscribe, and the scope
        // check rejects reports made after unsubscribe.
        if (!subscribed || !scope.isActive) {
            return false
        }
        // With spare buffer and DROP_OLDEST, the emit never suspends. With no collector the event
        // is discarded, so true means accepted, not delivered.
        scope.launch {
            _events.emit(createModel(data))
        }
        return true
    }

    private fun createModel(data: CloudXRevenueData): IlrdProviderEvent {
        // The format is read once so adFormat and adType agree. A blank format leaves both null.
        val adFormat = data.adFormat.nullIfBlank()
        // The host's adUnitId becomes placement and thirdPartyAdPlacementId becomes adUnitId.
        // Precision is the enum name, and auctionId is always null.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = data.platform.name,
            revenue = data.revenue,
            currencyCode = data.currencyCode.nullIfBlank(),
            precision = data.precision?.name,
            countryCode = data.countryCode.nullIfBlank(),
            networkName = data.networkName.nullIfBlank(),
            adUnitId = data.adUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.thirdPartyAdPlacementId.nullIfBlank(),
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.networkPlacement.nullIfBlank(),
            userSegment = data.userSegment.nullIfBlank(),
            id = null,
        )
    }

    internal companion object {
        private val logger = CXLogger.forComponent("PublisherReportedIlrd")

        /**
         * Maps a publisher-reported ad-format string to an [AdType] by case-insensitive prefix.
         *
         * Unrecognized formats log a warning and return null.
         */
        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            // Uses the same prefix rules as the LevelPlay mapping. For example, "AppOpen" maps to
            // AppOpen and "mrec_300x250" to MREC.
            startsWith("app_open", ignoreCase = true) ||
            startsWith("appopen", ignoreCase = true) -> AdType.AppOpen
            startsWith("inter", ignoreCase = true) -> AdType.Interstitial
            startsWith("reward", ignoreCase = true) -> AdType.Rewarded
            startsWith("banner", ignoreCase = true) -> AdType.AdView.Banner
            startsWith("mrec", ignoreCase = true) -> AdType.AdView.MREC
            startsWith("native", ignoreCase = true) -> AdType.Native
            else -> null.also { logger.w("Unknown publisher-reported ad format: $this") }
        }

        /**
         * Whitespace-only strings count as absent, so "  " becomes null.
         */
        private fun String?.nullIfBlank(): String? = if (this.isNullOrBlank()) null else this
    }
}
