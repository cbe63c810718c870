/*
 * Collects a Meta bidder token and passes it to the bid request listener as a Bundle, sometimes
 * with a test ad type prefix. provideExtras fetches the token. A non-null token produces a Bundle
 * reported through onExtrasProvided. A null token reports onExtrasProvisionFailed with
 * ADAPTER_INTERNAL_ERROR. Either way the listener is called once. Resolving the prefix swallows
 * every exception, so a prefix problem never stops the token from being sent.
 */
package io.cloudx.adapter.meta

import android.os.Bundle

import androidx.annotation.Keep

import com.facebook.ads.AdSettings
import com.facebook.ads.BidderTokenProvider

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

@Keep
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Marks provideExtras as background work, since it calls the Meta token provider directly and
     * then answers the listener.
     */
    override val extrasThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val context = params.context

        logger.d("Requesting Meta bidder token")

        val bidderToken = BidderTokenProvider.getBidderToken(context)
        
        if (bidderToken != null) {
            val extras = Bundle().apply {
                putString("bidder_token", bidderToken)

                // If AdSettings is in a prefixed test-ad mode, forward that prefix with the
                // bid request. The DEFAULT test ad type is not forwarded.
                resolveTestAdTypePrefix()?.let { prefix ->
                    putString("test_ad_type_prefix", prefix)
                    logger.d("Including test_ad_type_prefix: $prefix")
                }
            }
            logger.d("Bidder token collected successfully")
            params.listener.onExtrasProvided(extras)
        } else {
            logger.w("Meta bidder token is null")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Meta bidder token is null")
            )
        }
    }

    private fun resolveTestAdTypePrefix(): String? {
        return try {
            // With no test ad type set, the prefix is omitted; any exception thrown while reading
            // AdSettings also gives null.
            val testAdType = AdSettings.getTestAdType() ?: return null
            testAdTypeToPrefix(testAdType)
        } catch (e: Exception) {
            null
        }
    }

    private fun testAdTypeToPrefix(type: AdSettings.TestAdType): String? {
        // DEFAULT, null and blank strings all map to null, so the Bundle never carries an empty
        // "test_ad_type_prefix".
        if (type == AdSettings.TestAdType.DEFAULT) return null
        val adTypeString = type.adTypeString
        return if (adTypeString.isNullOrBlank()) null else adTypeString
    }
}
