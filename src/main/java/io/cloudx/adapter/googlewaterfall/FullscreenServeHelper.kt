package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.AdValue
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * What the Google fullscreen adapters share: load takes the ad the preloader holds for the
 * serverExtras' ad unit, show hands it out, and the impression goes out once, with the paid
 * event's value when that comes within [timeoutMs] of Google's impression, else without it.
 */
internal class FullscreenServeHelper<T : Any>(
    private val adm: String,
    private val serverExtras: Bundle,
    private val logger: CloudXLogger,
    private val registryPollForShow: (String) -> T?,
    private val emit: FullscreenEmit,
    timeoutMs: Long,
    lifecycleDispatcher: CoroutineDispatcher,
) {
    private val scope = CoroutineScope(SupervisorJob() + lifecycleDispatcher)
    private val impressionLatch = ImpressionLatch(scope, timeoutMs)
    private val adUnitId: String? = serverExtras.getAdUnitId()

    /** The ad taken from the preloader, until it is spent or destroyed. */
    var ad: T? = null
        private set

    fun load() {
        val id = adUnitId
        if (id == null) {
            logger.e("Google waterfall: ad_unit_id missing from serverExtras")
            emit.onError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("ad_unit_id missing"))
            return
        }
        val polled = ad ?: registryPollForShow(id)
        if (polled == null) {
            logger.d("[$id] no preloaded Google ad")
            emit.onError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No preloaded ad for $id"))
            return
        }
        ad = polled
        logger.d("[$id] Google ad taken from the preloader")
        emit.onLoaded()
    }

    /** The loaded ad for showing, or null when none was loaded. */
    fun pollForShow(): T? = ad

    fun isAdReady(): Boolean = ad != null

    /** Google counted an impression: emit it without a value unless the paid event wins first. */
    fun scheduleFallbackImpression() {
        impressionLatch.scheduleFallback { emit.onImpression(null) }
    }

    fun onImpressionPaid(adValue: AdValue) {
        if (!impressionLatch.win()) return
        impressionLatch.cancel()
        emit.onImpression(
            Bundle().apply {
                putString("adUnitId", adUnitId)
                putLong("valueMicros", adValue.valueMicros)
                putString("currencyCode", adValue.currencyCode)
                putInt("precisionType", adValue.precisionType)
            }
        )
    }

    /** Drops the spent ad; on destroy a pending fallback impression is dropped too. */
    fun releaseSpentAd(fromDestroy: Boolean) {
        if (fromDestroy) impressionLatch.cancel()
        ad = null
    }

    fun destroy() {
        ad = null
        scope.cancel()
    }

    @VisibleForTesting
    internal fun setAdForTest(value: T) {
        ad = value
    }
}
