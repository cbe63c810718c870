/*
 * Adapts the renderer's native adapter to the standard factory interface by building a
 * CloudXRendererNativeAdapter from each set of adapter params, adding the factory's telemetry,
 * which defaults to NoopRendererTelemetry.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * The renderer's native adapter, wrapped as a standard [CloudXNativeAdAdapterFactory].
 */
class CloudXRendererNativeAdapterFactory(
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapterFactory() {
    /**
     * Each call builds a new adapter, passing the params' fields through unchanged and the same
     * telemetry instance the factory holds.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        CloudXRendererNativeAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            rendererTelemetry = rendererTelemetry,
        )
}
