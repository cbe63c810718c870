/*
 * Bridges LevelPlay impression callbacks into the SDK's shared revenue event stream. subscribe()
 * first checks that the LevelPlay classes load, then registers one listener, kept in _callback so
 * repeated calls add nothing and unsubscribe() can remove that same instance. Each impression the
 * listener receives becomes an IlrdProviderEvent through createModel, which turns blank strings
 * into null and maps the ad format through toAdType. The event is then emitted on the injected
 * scope, and collectors only ever see the read-only events flow.
 */
package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * LevelPlay [IlrdProvider] implementation.
 *
 * Captures impression data from LevelPlay via [LevelPlay.addImpressionDataListener].
 * Maps available fields to the shared [IlrdProviderEvent] model; fields not provided by
 * the LevelPlay SDK are null.
 *
 * All callback handling is internal; only the shared model is exposed via [events].
 */
internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform = IlrdProvider.Platform.LevelPlay

    /**
     * Default settings mean no replay and no extra buffer, so emit suspends until every current
     * collector takes the event, and an event emitted while nobody collects is lost.
     */
    private val _events: MutableSharedFlow<IlrdProviderEvent> = MutableSharedFlow()
    /**
     * Read-only view, so outside code can collect but never emit.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    /**
     * Non-null exactly while a listener is registered; a later subscribe after unsubscribe creates
     * and registers a fresh listener.
     */
    private var _callback: LevelPlayImpressionDataListener? = null

    override fun subscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()
            if (_callback == null) {
                val callback = createCallback()
                _callback = callback
                LevelPlay.addImpressionDataListener(callback)
            }
            Unit.toSuccess()
        } catch (t: Throwable) {
            CXResult.Failure(t.toCloudXError())
        }
    }

    override fun unsubscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()
            // Removes the same instance that was added; when nothing was subscribed this is a
            // no-op that still returns success.
            _callback?.let { LevelPlay.removeImpressionDataListener(it) }
            _callback = null
            Unit.toSuccess()
        } catch (t: Throwable) {
            CXResult.Failure(t.toCloudXError())
        }
    }

    // Touches the LevelPlay classes so a missing SDK fails here and is reported as a Failure.
    private fun verifyClassesAvailable() {
        @Suppress("UNUSED_EXPRESSION")
        LevelPlay
        @Suppress("UNUSED_EXPRESSION")
        LevelPlayImpressionData.Companion
    }

    private fun createCallback(): LevelPlayImpressionDataListener {
        return object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
                // Once the scope is cancelled, impressions are dropped here without launching
                // anything.
                if (!scope.isActive) return
                // Each impression gets its own coroutine, so the LevelPlay callback thread never
                // waits on slow collectors.
                scope.launch {
                    _events.emit(createModel(impressionData))
                }
            }
        }
    }

    private fun createModel(data: LevelPlayImpressionData): IlrdProviderEvent {
        // Normalised once and reused for both the raw and mapped format; a null or blank format
        // skips toAdType, so no warning is logged.
        val adFormat = data.adFormat.nullIfBlank()
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = data.revenue,
            currencyCode = null,
            precision = data.precision.nullIfBlank(),
            countryCode = data.country.nullIfBlank(),
            networkName = data.adNetwork.nullIfBlank(),
            adUnitId = data.mediationAdUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.instanceId.nullIfBlank(),
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.instanceName.nullIfBlank(),
            userSegment = data.segmentName.nullIfBlank(),
            id = data.auctionId.nullIfBlank(),
        )
    }

    internal companion object {
        private val logger = CXLogger.forComponent("LevelPlayIlrd")

        /**
         * Maps a LevelPlay ad-format string to an [AdType] by case-insensitive prefix.
         *
         * Unrecognized formats log a warning and return null.
         */
        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            // Example: "APP_OPEN" and "AppOpen" both match here regardless of case, while
            // "Rewarded_Video" reaches the "reward" branch and becomes Rewarded.
            startsWith("app_open", ignoreCase = true) ||
            startsWith("appopen", ignoreCase = true) -> AdType.AppOpen
            startsWith("inter", ignoreCase = true) -> AdType.Interstitial
            startsWith("reward", ignoreCase = true) -> AdType.Rewarded
            startsWith("banner", ignoreCase = true) -> AdType.AdView.Banner
            startsWith("mrec", ignoreCase = true) -> AdType.AdView.MREC
            startsWith("native", ignoreCase = true) -> AdType.Native
            else -> null.also { logger.w("Unknown LevelPlay ad format: $this") }
        }

        /**
         * Only all-whitespace or null becomes null; other strings are kept untrimmed, so " US "
         * stays " US ".
         */
        private fun String?.nullIfBlank(): String? = if (this.isNullOrBlank()) null else this
    }
}
