/*
 * Builds an arbiter request from the publisher's bids and sends it. The request pairs the SDK
 * block with the config payload and adds the bids, serialised together with any realized prices.
 * ArbiterService runs it through ArbiterApi using the app key, then exposes the answer to the
 * publisher as a CloudXArbiterResult.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

/** The arbiter's answer: the winning platform and the winning bid's id. */
internal data class ArbiterResponse(
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val id: String?,
    val extras: Map<String, String>,
)

internal class ArbiterResult(response: ArbiterResponse) : CloudXArbiterResult {
    override val bidId: String? = response.id
    /**
     * The two ids differ only when the response has no id: bidId is then null, while id is an
     * empty string.
     */
    override val id: String = response.id.orEmpty()
    override val platform: CloudXArbiterPlatform = response.platform
    override val platformName: String = response.platformName
    override val extras: Map<String, String> = response.extras
}

/** Builds the arbiter request: `{sdk, configPayload, bids[]}`. */
internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val realizedPriceStore: RealizedPriceStore?,
) {
    /**
     * A realizedPriceStore may be null, and it is passed as is to toJsonArray. The configPayload
     * is sent as a string and is not parsed.
     */
    fun create(configuration: CloudXArbiterConfiguration): JSONObject = JSONObject()
        .put("sdk", sdkBlockProvider.create().toJson())
        .put("configPayload", configPayload)
        .put("bids", configuration.bids.toJsonArray(realizedPriceStore))
}

/** Sends the bids to the arbiter endpoint (Bearer app key) and returns its winner. */
internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
) {
    /**
     * The request body is built anew on each run, from the configuration passed in. A successful
     * response is wrapped in ArbiterResult.
     */
    suspend fun run(configuration: CloudXArbiterConfiguration): CXResult<CloudXArbiterResult> =
        api.runArbiter(appKey, requestProvider.create(configuration)).map { ArbiterResult(it) }
}
