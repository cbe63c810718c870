/*
 * Tests the Mintegral adapter classes: each test starts from an adapter initialized with an app id
 * and key, builds a banner or app-open adapter from one unit bundle and a bid token, loads it and
 * checks the ordered event names it records. Success needs a real activity for display, impression
 * and click; failures come from a load error message set on MBridgeSDKFactory.
 */
package io.cloudx.adapter

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Mintegral adapter, loaded by class name and driven through the Mintegral stand-in. */
@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Package prefix joined to each adapter class name, e.g. pkg + "Initializer".
     */
    private val pkg = "io.cloudx.adapter.mintegral."
    private val unit = bundleOf("placement_id" to "mb-placement", "ad_unit_id" to "mb-unit")

    /**
     * Runs before every test, so each test begins initialized; any result other than exactly
     * ["initialized"] fails the test here.
     */
    @Before
    fun initialize() {
        val events = InitEvents()
        (adapterObject(pkg + "Initializer") as CloudXAdapterInitializer)
            .initialize(InitParams(context, bundleOf("app_id" to "mb-app", "app_key" to "mb-key"), events))
        assertEquals(listOf("initialized"), events.lines)
    }

    @After
    fun tearDown() {
        // loadError sits on the factory, not on a test instance, so it is cleared after each test
        // to keep a failure out of the next one.
        MBridgeSDKFactory.loadError = null
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * adm defaults to a non-empty bid token; passing "" exercises the missing-token case.
     */
    private fun banner(events: AdViewEvents, adm: String = "mb-bid-token") =
        (adapterObject(pkg + "AdViewFactory") as CloudXAdViewAdapterFactory)
            .create(AdViewParams(context, unit, adm, events, CloudXAdViewSize.standard))

    private fun appOpen(events: FullscreenEvents) =
        (adapterObject(pkg + "AppOpenFactory") as CloudXAppOpenAdapterFactory)
            .create(AppOpenParams(context, unit, "mb-bid-token", events))

    @Test
    fun bannerAndAppOpenLoadAndShow() {
        val bannerEvents = AdViewEvents()
        banner(bannerEvents).load(LoadParams)
        assertEquals(listOf("loaded"), bannerEvents.lines)
        // The creative id is built from the ad unit id "mb-unit", not the placement id.
        assertTrue(bannerEvents.bundles["loaded"]!!.getString("creative_id")!!.startsWith("mb-unit"))
        val host = activity()
        host.setContentView(bannerEvents.view)
        // Running the main looper lets work posted on attaching the view run; displayed and
        // impression are expected only after it.
        shadowOf(Looper.getMainLooper()).idle()
        bannerEvents.view!!.performClick()
        assertEquals(listOf("loaded", "displayed", "impression", "clicked"), bannerEvents.lines)

        val openEvents = FullscreenEvents()
        val adapter = appOpen(openEvents)
        adapter.load(LoadParams)
        assertTrue(adapter.isAdReady())
        val content = host.findViewById<ViewGroup>(android.R.id.content)!!
        // Counted before the show so the overlay's removal can be checked against it.
        val childrenBefore = content.childCount
        adapter.show(ShowParams(host))
        // The show completes within the call: display, impression and hide are all recorded with
        // no looper run.
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), openEvents.lines)
        // The overlay added for the show is gone once the ad is dismissed.
        assertEquals(childrenBefore, content.childCount)
    }

    @Test
    fun loadFailuresAreMapped() {
        MBridgeSDKFactory.loadError = "EXCEPTION_RETURN_EMPTY: no ads available"
        val bannerEvents = AdViewEvents()
        banner(bannerEvents).load(LoadParams)
        assertEquals(listOf("error:ADAPTER_NO_FILL"), bannerEvents.lines)

        MBridgeSDKFactory.loadError = "request timeout"
        val openEvents = FullscreenEvents()
        val adapter = appOpen(openEvents)
        adapter.load(LoadParams)
        // Showing after a failed load adds ADAPTER_AD_NOT_READY as a second error instead of any
        // display event.
        adapter.show(ShowParams(activity()))
        assertEquals(listOf("error:ADAPTER_TIMEOUT", "error:ADAPTER_AD_NOT_READY"), openEvents.lines)

        MBridgeSDKFactory.loadError = "server said 500"
        val other = AdViewEvents()
        banner(other).load(LoadParams)
        // A message matching neither the no-fill nor the timeout case falls back to
        // ADAPTER_INTERNAL_ERROR.
        assertEquals(listOf("error:ADAPTER_INTERNAL_ERROR"), other.lines)

        val noToken = AdViewEvents()
        // loadError still holds the 500 message, yet only the invalid-extras error appears: the
        // empty token is rejected before that load error can surface.
        banner(noToken, adm = "").load(LoadParams)
        assertEquals(listOf("error:ADAPTER_INVALID_SERVER_EXTRAS"), noToken.lines)
    }
}
