/*
 * Brings up Meta Audience Network for CloudX and reports the outcome to the adapter init listener.
 * Test mode is applied before the early return, so a repeat call still updates it. The SDK init
 * runs only while the isInitialized flag is false. That flag is set only in the success callback,
 * so a failed attempt leaves later calls free to try again.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.AudienceNetworkAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Initializes Audience Network under the CloudX mediation service name, in the session's test mode;
 * a network that is already up answers at once.
 */
@Keep
object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        enableMetaAudienceNetworkTestMode(params.testMode)
        if (isInitialized) {
            listener.onInitialized()
            return
        }
        // The application context is passed rather than the caller's context, which might be an
        // Activity.
        AudienceNetworkAds.buildInitSettings(params.context.applicationContext)
            .withMediationService(getMediationServiceIdentifier())
            .withInitListener { result ->
                if (result.isSuccess) {
                    logger.d("Meta Audience Network initialized")
                    isInitialized = true
                    listener.onInitialized()
                } else {
                    logger.e("Meta Audience Network failed to initialize: ${result.message}")
                    // result.message may be null; toCloudXError then falls back to the code's own
                    // description.
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(result.message)
                    )
                }
            }
            .initialize()
    }
}
