/*
 * Each call dispatches one action on the container's fendeNexHandler, with a trace id built from
 * the action name, then waits through Pages.until for the callback to answer. The helper takes the
 * only answer and checks that the trace id came back unchanged. invoke wraps a method name and its
 * args into an "invoke" payload. Tests that need a page open one with Pages.open and pass it as
 * the activity.
 */
package rn.bridge

import android.app.Activity
import bridge.BridgeResult
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.page.Pages
import com.solviria.app.page.config.ConfigActivity
import com.solviria.rn.host.page.RNContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The React Native bridge's dispatch as the container wires it (the handler RNInitTask hands to the
 * native module): a JS call is an action name with its payload, answered once through the callback
 * with code 0 success, 1 info, 2 warning, 3 error.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeDispatchTest {

    @Before
    fun started() = Pages.awaitInit()

    private fun call(action: String, payload: Map<String, Any?>, activity: Activity? = null): BridgeResult {
        // Copy-on-write, since the callback may arrive on another thread while Pages.until reads
        // the list.
        val results = java.util.concurrent.CopyOnWriteArrayList<BridgeResult>()
        Pages.container.fendeNexHandler.dispatch(action, payload, "t-$action", activity) { results += it }
        Pages.until("the answer") { results.isNotEmpty() }
        // single() fails the test if the callback answered more than once.
        return results.single().also { assertEquals("t-$action", it.traceId) }
    }

    private fun invoke(method: String?, args: Map<String, Any?> = emptyMap()) =
        call("invoke", mapOf("method" to method, "args" to args))

    @Test
    fun invokeRunsTheContainersMethodsBesideTheDefaultOnes() {
        val headers = invoke("getHeaders")
        assertEquals(0, headers.code)
        assertEquals(Pages.container.headerInterceptor.getParams(), headers.data)
        assertEquals(DomainManager.baseUrl, invoke("getEnv").data)
    }

    @Test
    fun argsReachTheMethodWhichAnswersLaterFromTheAppScope() {
        val month = invoke("getMonthlyReadingStat", mapOf("startMonth" to "2026-01", "endMonth" to "2026-02"))
        assertEquals(0, month.code)
        assertEquals(emptyList<Any>(), (month.data as Map<*, *>)["list"])
        // A missing endMonth gives 2 (warning); an unparseable month range gives 3 (error).
        assertEquals(2, invoke("getMonthlyReadingStat", mapOf("startMonth" to "2026-01")).code)
        assertEquals(3, invoke("getMonthlyReadingStat", mapOf("startMonth" to "2026-13", "endMonth" to "x")).code)
    }

    @Test
    fun invokeWithoutOrWithAnUnknownMethodRunsNoHandler() {
        assertEquals(2, invoke(null).code)
        // A missing method is a warning, while an unknown name is only info, and its message names
        // the method.
        assertEquals(1 to "method not found: noSuchMethod", invoke("noSuchMethod").let { it.code to it.msg })
    }

    @Test
    fun raldeVanResultIsTakenOnlyFromItsChannel() {
        assertEquals(2, invoke("onRaldeVanParseResult").code)
        // The result is accepted only with bridgeChannel set to raldevanEngine, and the answer is
        // true.
        val accepted = call("invoke", mapOf("method" to "onRaldeVanParseResult", "bridgeChannel" to "raldevanEngine"))
        assertEquals(0 to true, accepted.code to accepted.data)
    }

    @Test
    fun anUnknownActionIsAnsweredWithInfo() {
        assertEquals(1 to "Unsupported action=open", call("open", emptyMap()).let { it.code to it.msg })
    }

    @Test
    fun trackEventNeedsANameAndAKnownTracker() {
        // A missing eventName gives 2 and an unknown trackType gives 1; each of the three trackers
        // gives 0, even with a null property value.
        assertEquals(2, call("trackEvent", mapOf("trackType" to "elk")).code)
        assertEquals(1, call("trackEvent", mapOf("eventName" to "e", "trackType" to "other")).code)
        for (tracker in listOf("elk", "cbas", "firebase")) {
            assertEquals(tracker, 0, call("trackEvent", mapOf("eventName" to "e", "trackType" to tracker, "properties" to mapOf("k" to null))).code)
        }
    }

    @Test
    fun navigateOpensAnRnSceneFromTheCurrentPage() {
        val page = Pages.open<ConfigActivity>(ConfigActivity.getPageInfo())
        val open = mapOf("routeAction" to "open", "targetType" to "rn", "target" to "readingStats", "params" to mapOf("month" to 3))
        assertEquals(0, call("navigate", open, page).code)
        val started = Pages.nextStarted()!!
        assertEquals(RNContainerActivity::class.java.name, started.component?.className)
        assertEquals("readingStats", started.getStringExtra("rn_scene"))
        // The params map arrives as a Bundle extra, with month kept as an int.
        assertEquals(3, started.getBundleExtra("rn_params")!!.getInt("month"))
        // Only RN targets open: a native target gives 1, and the unknown routeAction jump gives 2.
        assertEquals(1, call("navigate", open + ("targetType" to "native"), page).code)
        assertEquals(2, call("navigate", mapOf("routeAction" to "jump"), page).code)
    }

    @Test
    fun theTrackedTopPageWinsOverThePageTheBridgePasses() {
        val top = Pages.open<ConfigActivity>(ConfigActivity.getPageInfo())
        val passed = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(0, call("navigate", mapOf("routeAction" to "back"), passed).code)
        // back finishes the page Pages tracks as top, not the activity handed to dispatch.
        assertTrue(top.isFinishing)
        assertFalse(passed.isFinishing)
    }
}
