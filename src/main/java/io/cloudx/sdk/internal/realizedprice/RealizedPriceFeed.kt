/*
 * Filters revenue callbacks from the ADMOB and GAM platforms, converts per-impression revenue to
 * CPM, and hands it to a RealizedPriceStore on a coroutine in scope. accept checks the callback
 * synchronously and returns whether it qualified. Because the write is launched, a true result
 * does not mean the write has finished or succeeded. storeRealized skips every check in accept and
 * goes straight to the same launched write.
 */
package io.cloudx.sdk.internal.realizedprice

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Persists every qualifying third-party (AdMob / GAM) revenue callback
 * into the given [RealizedPriceStore].
 */
class RealizedPriceFeed(
    private val store: RealizedPriceStore,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG),
) {
    private val logger = CXLogger.forComponent(TAG)

    fun accept(data: CloudXRevenueData): Boolean {
        if (data.platform != CloudXRevenuePlatform.ADMOB && data.platform != CloudXRevenuePlatform.GAM) return false

        val placementId = data.adUnitId?.takeIf { it.isNotBlank() } ?: return false
        val revenueValue = data.revenue
        // NaN, infinite, zero and negative revenue are rejected before anything is launched.
        if (!revenueValue.isFinite() || revenueValue <= 0) return false

        val currency = data.currencyCode?.takeIf { it.isNotBlank() }
        // A missing or blank currency is treated as USD. Any other code is rejected, compared
        // ignoring case, so "usd" passes.
        if (currency != null && !currency.equals("USD", ignoreCase = true)) return false

        // For example, revenue 0.0025 becomes cpm 2.5. A null precision is passed through
        // unchanged.
        store(
            adUnitId = placementId,
            cpm = revenueValue * IMPRESSIONS_PER_CPM,
            precision = data.precision?.name,
        )
        return true
    }

    /**
     * No platform, currency or value checks run here, so callers must supply an already-valid CPM.
     */
    fun storeRealized(adUnitId: String, cpm: Double, precision: String?) {
        store(adUnitId, cpm, precision)
    }

    private fun store(
        adUnitId: String,
        cpm: Double,
        precision: String?,
    ) {
        scope.launch {
            try {
                store.store(adUnitId, cpm, precision)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w("Failed to store realized price", e)
            }
        }
    }

    private companion object {
        const val TAG = "RealizedPriceFeed"

        /** Per-impression revenue -> CPM: `cpm = revenue * 1000`. */
        const val IMPRESSIONS_PER_CPM = 1_000.0
    }
}
