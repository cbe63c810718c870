/*
 * Turns the native parameters that the CloudX SDK passes in into a new
 * GoogleWaterfallNativeAdapter. Each call builds a separate adapter, so no state is shared between
 * native ad requests.
 */
package io.cloudx.adapter.googlewaterfall

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

@Keep
internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    /**
     * Forwards context, markup, server extras, listener and logger by name. No value is checked or
     * defaulted here.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        GoogleWaterfallNativeAdapter(
            context = params.context,
            adm = params.adm,
            serverExtras = params.serverExtras,
            publicListener = params.listener,
            logger = params.logger,
        )
}
