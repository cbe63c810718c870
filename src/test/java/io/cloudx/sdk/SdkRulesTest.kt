/*
 * Tests the rules under init and the auction one piece at a time. Config JSON is parsed into typed
 * units and bidders with defaults, BidApi calls a local backend whose status is set by writing a
 * file, the app set id provider is checked when its refresh fails, and PrivacyForwarder is checked
 * pushing manual and IAB privacy flags to an adapter handler.
 */
package io.cloudx.sdk

import android.content.Context
import org.robolectric.RuntimeEnvironment
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.jsonToConfig
import io.cloudx.sdk.internal.privacy.GPPProviderImpl
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.TCFProviderImpl
import io.cloudx.sdk.internal.privacy.USPrivacyProviderImpl
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendStub

/** The rules init and auction rest on: config parsing, retries, privacy resolution. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own backend in a fresh temp copy, so status files written here
     * stay with this test; tearDown closes the server.
     */
    private val started = startBackend()
    private val backend: BackendStub = started.first
    private val dir: File = started.second

    @After
    fun tearDown() = backend.close()

    @Test
    fun config_requiredFieldsFailParse_optionalOnesTakeDefaults() = runBlocking {
        // Without accountID the parse fails with NETWORK_INVALID_RESPONSE.
        val missingAccount = jsonToConfig("""{"accountName":"a","configPayload":"p","auctionEndpointURL":"u","bidders":[],"adUnits":[]}""")
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, (missingAccount as CXResult.Failure).error.code)

        // The auction URL is given as an object whose "default" value is taken; the SPLASH unit is
        // dropped, leaving only unit "i".
        val config = jsonToConfig(
            """{"accountID":"1","accountName":"a","configPayload":"p","auctionEndpointURL":{"default":"https://x/auction"},
               "bidders":[{"networkName":"meta"}],
               "adUnits":[{"id":"i","name":"I","type":"INTERSTITIAL"},{"id":"z","name":"Z","type":"SPLASH"}]}""",
        ).requireSuccess()
        assertEquals("https://x/auction", config.auctionEndpointUrl)
        assertEquals(setOf("i"), config.adUnits.keys)
        val unit = config.adUnits.getValue("i") as Config.AdUnit.Interstitial
        // Fields absent from the JSON take defaults: 10 s bid timeout, 30 s show confirmation, one
        // bid retry, and for the bidder a 5 s soft init timeout and a 5 min token age.
        assertEquals(10_000, unit.bidResponseTimeoutMillis)
        assertEquals(30_000, unit.showConfirmationTimeoutMillis)
        assertEquals(1, unit.bidRequestMaxRetries)
        val meta = config.bidders.getValue(AdNetwork.Meta)
        assertEquals(5_000L, meta.softInitTimeoutMs)
        assertEquals(300_000L, meta.tokenMaxAgeMs)
        assertNull(config.sdkLogEndpointUrl)
        assertEquals(0, config.deviceConfig.test)
    }

    @Test
    fun auction_parsesBids_retries5xx_butNot4xx() = runBlocking {
        val api = BidApi(context, backend.baseUrl() + "/auction", 5_000, 1)
        // The default auction answer holds one seat with one bid, priced 2.5.
        val bid = api("key", "a-1", "{}").requireSuccess().seatBids.single().bids.single()
        assertEquals(CreativeType.HTML, bid.creativeType)
        assertEquals(2.5, bid.price, 0.0)
        assertEquals("bid-payload-1", bid.bidPayload)

        // The backend answers each auction with the status written to this file.
        File(dir, "auction.status").writeText("503")
        assertEquals(CloudXErrorCode.NETWORK_SERVER_ERROR, (api("key", "a-2", "{}") as CXResult.Failure).error.code)
        // One request from the first call plus two for the 503 call: with this setup a 5xx answer
        // is tried once more before failing.
        assertEquals(1 + 2, backend.requests("/auction").size)

        File(dir, "auction.status").writeText("400")
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, (api("key", "a-3", "{}") as CXResult.Failure).error.code)
        // The 400 answer adds exactly one request: client errors are not retried.
        assertEquals(1 + 2 + 1, backend.requests("/auction").size)
    }

    @Test
    fun appSetId_failedRefreshKeepsTheStoredId() = runBlocking {
        // The stored id is seeded before the provider is built, so peek returns it at once.
        val store = DeviceIdStore(File(dir, "ids")).apply { putString("app_set_id", "set-id-1") }
        val job = SupervisorJob()
        val provider = AppSetIdProvider(context, store, CoroutineScope(Dispatchers.IO + job))
        assertEquals("set-id-1", provider.peekAppSetId())
        // The background refresh fails: no Play services here.
        waitUntil { job.children.none() }
        // The failed refresh left the stored id in place.
        assertEquals("set-id-1", provider.getAppSetId())
    }

    @Test
    fun privacy_manualFlagsReachAdapters_iabUsPrivacyOverridesDoNotSell() {
        val pushed = mutableListOf<CloudXAdapterPrivacyParams>()
        val handler = object : CloudXAdapterPrivacyHandler() {
            override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
                // Each push is appended, so last() is the settings from the latest pushPrivacy.
                synchronized(pushed) { pushed += params }
            }
        }
        val tracker = MetricsTelemetryTracker(
            SDKBlockProvider(context), "", null, MetricsTelemetryApi(context, "key"), TelemetryMetricsConfig(), TrustedClock(),
        )
        // Only Meta has a handler, so every push lands in pushed; there are no mediator handlers.
        val forwarder = PrivacyForwarder(
            context,
            tcfProvider = TCFProviderImpl.create(context),
            usPrivacyProvider = USPrivacyProviderImpl.create(context),
            gppProvider = GPPProviderImpl.create(context),
            tracker = tracker,
            adapterHandlers = mapOf(AdNetwork.Meta to handler),
            mediatorHandlers = emptyMap(),
        )
        ManualPrivacyState.hasUserConsent = false
        ManualPrivacyState.isDoNotSell = false
        // The manual flags set just above are what the handler receives.
        forwarder.pushPrivacy()
        pushed.last().settings.let {
            assertEquals(false, it.hasUserConsent)
            assertEquals(false, it.isDoNotSell)
        }

        // commit writes synchronously, so the next push already sees the string; in the IAB US
        // Privacy format the third character, here Y, is the opt-out of sale.
        createIabSharedPreferences(context).edit().putString("IABUSPrivacy_String", "1YYN").commit()
        forwarder.pushPrivacy()
        pushed.last().settings.let {
            assertEquals(true, it.isDoNotSell)
            // The effective flag follows the IAB string while the manual value stays false and is
            // passed separately.
            assertEquals(false, it.manualIsDoNotSell)
        }
    }
}
