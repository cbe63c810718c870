/*
 * Forwards each paid-impression revenue event from CloudX to Adjust as one ad-revenue record. The
 * singleton acts as a CloudXAdRevenueListener, and each callback builds a fresh AdjustAdRevenue
 * and hands it to Adjust.trackAdRevenue.
 */
package io.cloudx.connector.adjust

import androidx.annotation.Keep
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener

@Keep
object Connector : CloudXAdRevenueListener {
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
        val adjustAdRevenue = AdjustAdRevenue(SOURCE).apply {
            // Revenue is always reported in USD and counted as exactly one impression.
            setRevenue(cloudXAd.revenue, CURRENCY_USD)
            // An empty network name is reported as "CloudX", so this field is never blank.
            setAdRevenueNetwork(cloudXAd.networkName.ifEmpty { FALLBACK_NETWORK })
            setAdRevenueUnit(cloudXAd.adUnitId)
            setAdImpressionsCount(1)
            addCallbackParameter(AD_TYPE, cloudXAd.adFormat.name)
            // An empty string is treated like null, so the placement and network_placement are set
            // only when they contain text.
            cloudXAd.placement?.ifEmpty { null }?.let { setAdRevenuePlacement(it) }
            cloudXAd.networkPlacement?.ifEmpty { null }?.let {
                addCallbackParameter(NETWORK_PLACEMENT, it)
            }
        }
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    private const val SOURCE = "publisher_sdk"
    private const val CURRENCY_USD = "USD"
    private const val FALLBACK_NETWORK = "CloudX"
    private const val AD_TYPE = "ad_type"
    private const val NETWORK_PLACEMENT = "network_placement"
}
