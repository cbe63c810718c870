/*
 * Unit-tests renderer helpers outside any ad flow: VAST parsing and wrapper resolution, media file
 * choice, skip offsets, the click URL policy, and serving local media with byte ranges. resolver
 * builds an OkHttp client whose interceptor answers every request itself, so wrapper chains of any
 * depth resolve without a network. Failures are turned into VAST error codes through
 * toVastErrorCode, and the tests compare those codes.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri
import android.webkit.WebResourceRequest
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import io.cloudx.sdk.internal.renderer.vast.VastMediaRequestHandler
import io.cloudx.sdk.internal.renderer.vast.VastParser
import io.cloudx.sdk.internal.renderer.vast.VastSkipOffset
import io.cloudx.sdk.internal.renderer.vast.VastWrapperResolver
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.resolveRewardedSkipOffset
import io.cloudx.sdk.internal.renderer.vast.resolveSkipFloor
import io.cloudx.sdk.internal.renderer.vast.toVastErrorCode
import io.cloudx.sdk.internal.util.CXResult
import kotlin.io.path.createTempDirectory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The renderer's rules: VAST wrapper chains, media choice and byte ranges, skip offsets, click URLs. */
@RunWith(RobolectricTestRunner::class)
class RendererRulesTest {
    /**
     * A wrapper whose tag URI is next, plus error and impression trackers.
     */
    private fun wrapper(next: String) = """<VAST version="3.0"><Ad id="w"><Wrapper><AdSystem>x</AdSystem>
        <VASTAdTagURI><![CDATA[$next]]></VASTAdTagURI><Error><![CDATA[https://ads.test/err]]></Error>
        <Impression><![CDATA[https://ads.test/imp]]></Impression></Wrapper></Ad></VAST>"""

    /**
     * Inline ad that ends every chain: one 640x360 progressive mp4 lasting 10 s.
     */
    private val inline = """<VAST version="3.0"><Ad id="i"><InLine><AdSystem>x</AdSystem><AdTitle>t</AdTitle>
        <Impression><![CDATA[https://ads.test/imp2]]></Impression><Creatives><Creative><Linear>
        <Duration>00:00:10</Duration><MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360">
        <![CDATA[https://ads.test/clip.mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""

    /** Serves a wrapper chain of [hops] wrappers (each pointing to the next), then the inline ad. */
    private fun resolver(hops: Int): VastWrapperResolver {
        // The interceptor never calls proceed, so every answer comes from here.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val n = chain.request().url.pathSegments.last().toInt()
            // Trace with hops 5: the starting wrapper points to /1, /1 to /4 each return a wrapper
            // to the next number, and /5 returns the inline ad, giving five wrappers in all.
            val body = if (n < hops) wrapper("https://ads.test/${n + 1}") else inline
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body.toResponseBody("application/xml".toMediaType())).build()
        }.build()
        return VastWrapperResolver(VastParser(), client)
    }

    /**
     * Casts to Failure, so a successful result throws and fails the test.
     */
    private fun errorCode(result: CXResult<*>) = (result as CXResult.Failure).error.toVastErrorCode()

    @Test
    fun wrapperChain_resolvesUpToFiveWrappers_refusesDeeperChainsAndPlainHttp() = runBlocking {
        val ok = resolver(5).resolve(wrapper("https://ads.test/1")) as CXResult.Success
        assertEquals(5, ok.value.wrapperDepth)
        // Six wrappers exceed the limit and fail with 302; a plain http tag URI fails with 300
        // even with zero hops; malformed XML fails parsing with 100.
        assertEquals(302, errorCode(resolver(6).resolve(wrapper("https://ads.test/1"))))
        assertEquals(300, errorCode(resolver(0).resolve(wrapper("http://ads.test/1"))))
        assertEquals(100, errorCode(VastParser().parse("<VAST><Ad>")))
    }

    @Test
    fun mediaFile_prefersMp4_thenNearestSize_thenBitrate() {
        val webm = VastMediaFile("https://a/1.webm", "video/webm", 640, 360, 1200)
        val big = VastMediaFile("https://a/2.mp4", "video/mp4", 1920, 1080, 1200)
        val near = VastMediaFile("https://a/3.mp4", "video/mp4", 640, 360, 4000)
        val nearSlow = VastMediaFile("https://a/4.mp4", "video/mp4", 640, 360, 1100)
        // Among the 640x360 mp4s the lower bitrate wins (1100 over 4000), and webm loses to mp4
        // even at the exact size.
        assertEquals(nearSlow, VastMediaFileSelector.select(listOf(webm, big, near, nearSlow), 640, 360))
        // With only webm and an oversized mp4 on offer, the mp4 still wins over the exact-size
        // webm.
        assertEquals(big, VastMediaFileSelector.select(listOf(webm, big), 640, 360))
        // A media file whose URL does not parse leaves nothing to choose, so the result is null.
        assertNull(VastMediaFileSelector.select(listOf(VastMediaFile("not a url", "video/mp4", 1, 1, 1)), 640, 360))
    }

    @Test
    fun skipOffset_configWins_thenTagTimeOrPercent_elseFiveSecondFloor() {
        // A non-zero config value of 3 s beats the tag's 8 s.
        assertEquals(3.seconds, resolveSkipFloor(3.seconds, VastSkipOffset.Time(8.seconds), 20.seconds))
        // With the config at zero, the tag's 8 s is used.
        assertEquals(8.seconds, resolveSkipFloor(Duration.ZERO, VastSkipOffset.Time(8.seconds), 20.seconds))
        // For rewarded ads, 25 percent of a 20 s duration gives 5 s.
        assertEquals(5.seconds, resolveRewardedSkipOffset(Duration.ZERO, VastSkipOffset.Percent(25), 20.seconds))
        // With zero duration a percent offset cannot be resolved, so the result is null.
        assertNull(resolveRewardedSkipOffset(Duration.ZERO, VastSkipOffset.Percent(25), Duration.ZERO))
        // No config value and no tag offset fall back to the 5 s floor.
        assertEquals(5.seconds, resolveSkipFloor(Duration.ZERO, null, 20.seconds))
    }

    @Test
    fun clickUrls_onlyAllowedSchemesLeaveTheAd() {
        // Surrounding spaces are trimmed; javascript and file schemes are refused, and toImageUrl
        // refuses the market scheme.
        assertEquals("https://golf.example/x", RendererClickUrlPolicy.toExternalUrl("  https://golf.example/x "))
        assertNull(RendererClickUrlPolicy.toExternalUrl("javascript:alert(1)"))
        assertNull(RendererClickUrlPolicy.toExternalUrl("file:///sdcard/a"))
        assertNull(RendererClickUrlPolicy.toImageUrl("market://details?id=x"))
    }

    @Test
    fun vastMedia_rangeRequestServesThoseBytes() {
        // Ten bytes whose digits match their positions, so any range can be read straight off the
        // text.
        val dir = createTempDirectory().toFile().apply { resolve("clip.mp4").writeText("0123456789") }
        val request = object : WebResourceRequest {
            // The handler serves files from dir; the path's last segment names the file.
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/cloudx-vast/clip.mp4")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            // An inclusive range from 2 to 4, which covers three bytes.
            override fun getRequestHeaders() = mapOf("Range" to "bytes=2-4")
        }
        val response = VastMediaRequestHandler(dir).handle(request)!!
        // A ranged request gets 206, and the body holds exactly bytes 2 through 4.
        assertEquals(206, response.statusCode)
        assertEquals("234", response.data.readBytes().decodeToString())
    }
}
