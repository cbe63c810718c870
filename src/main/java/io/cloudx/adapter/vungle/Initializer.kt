/*
 * Starts the Vungle SDK and reports the outcome to the adapter init listener. The SDK's own
 * isInitialized check comes first, so a running SDK reports success even when serverExtras are
 * missing. Only otherwise is the app id required, and a null or empty id fails with an
 * invalid-server-extras error without calling init. Success and failure from init each reach the
 * listener through the matching callback.
 */
package io.cloudx.adapter.vungle

import androidx.annotation.Keep
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Initializes the Vungle SDK with the serverExtras' app id; an SDK that is already up answers at
 * once.
 */
@Keep
object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        if (VungleAds.isInitialized()) {
            logger.d("Vungle SDK already initialized")
            listener.onInitialized()
            return
        }
        // serverExtras may be null; the safe call then yields a null id, which the next check
        // turns into a failure.
        val appId = params.serverExtras?.getVungleAppId()
        if (appId.isNullOrEmpty()) {
            logger.e("Vungle app ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle app ID is null or empty")
            )
            return
        }
        // The application context is passed rather than the caller's context, which might be an
        // Activity.
        VungleAds.init(params.context.applicationContext, appId, object : InitializationListener {
            override fun onSuccess() {
                logger.d("Vungle SDK initialized")
                listener.onInitialized()
            }

            override fun onError(vungleError: VungleError) {
                // Every init failure maps to the single ADAPTER_INITIALIZATION_ERROR code, so
                // Vungle's own code and message are kept in the text.
                logger.e("Vungle SDK failed to initialize: ${vungleError.errorMessage} (${vungleError.code})")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "[Vungle] code=${vungleError.code}, message=${vungleError.errorMessage}"
                    )
                )
            }
        })
    }
}
