package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * CloudX renderer-native adapter: renders a `native` bid.
 *
 * The bid `adm` is parsed and validated at construction — a malformed payload or one carrying no
 * renderable asset throws an [IllegalStateException] — then [load] builds a
 * [CloudXRendererNativeAd] and reports it to [listener] via `onNativeAdLoaded`.
 */
internal class CloudXRendererNativeAdapter(
    private val context: Context,
    // Native asset payload of the bid.
    adm: String,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val serverExtras: Bundle? = null,
    private val localExtras: Map<String, Any?> = emptyMap(),
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapter() {

    /**
     * A throw here aborts construction of the adapter, so load() never runs for an invalid adm.
     */
    private val assets: NativeAdmAssets = parseAndValidate(adm)

    // Banner mode (`is_native_banner` in serverExtras) renders without a media view.
    private val skipMedia: Boolean = shouldSkipMedia(serverExtras)

    @Volatile
    private var nativeAd: CloudXRendererNativeAd? = null

    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = listener

    override fun load(params: CloudXAdapterLoadParams) {
        // After destroy() there is no listener to report to.
        val listener = this.listener ?: return
        val ad = CloudXRendererNativeAd(
            context = context,
            assets = assets,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            // Impression and click are reported to the listener captured for this load.
            onImpression = { listener.onAdImpression() },
            onClicked = { listener.onAdClicked() },
            logger = logger,
            rendererTelemetry = rendererTelemetry,
            skipMedia = skipMedia,
        )
        nativeAd = ad
        listener.onNativeAdLoaded(ad)
    }

    override fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    private fun parseAndValidate(adm: String): NativeAdmAssets {
        return try {
            parseAndValidateAdm(adm)
        } catch (error: IllegalStateException) {
            logger.e(error.message ?: "CloudX native bid adm validation failed", error)
            // "parse_failure" = the adm could not be parsed; "no_renderable_asset" = parsed, but with no
            // title/body/image/CTA.
            rendererTelemetry.track(
                "renderer_native_parse_error",
                if (error.cause != null) "parse_failure" else "no_renderable_asset",
            )
            throw error
        }
    }

    /**
     * A null Bundle or a missing key both mean media is rendered.
     */
    private fun shouldSkipMedia(serverExtras: Bundle?): Boolean =
        serverExtras?.getBoolean("is_native_banner", false) ?: false

    companion object {
        fun parseAndValidateAdm(adm: String): NativeAdmAssets {
            // A malformed `adm` is rejected with an IllegalStateException that wraps the parse error.
            val assets = try {
                // Any parser exception is wrapped, so callers only ever see IllegalStateException.
                NativeAdmParser.parse(adm)
            } catch (error: Exception) {
                throw IllegalStateException("CloudX native bid adm is malformed: ${error.message}", error)
            }
            if (!assets.title.isNullOrBlank()) return assets
            if (!assets.body.isNullOrBlank()) return assets
            // The check order is only a shortcut. Any one of title, body, main image or CTA is
            // enough. An adm with only an icon or advertiser is rejected.
            if (!assets.mainImageUrl.isNullOrBlank()) return assets
            if (assets.callToAction.isNullOrBlank()) {
                error("CloudX native bid carries no renderable asset (no title, body, main image, or CTA)")
            }
            return assets
        }
    }
}
