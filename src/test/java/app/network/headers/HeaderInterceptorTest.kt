/*
 * Sends real requests through a HeaderInterceptor to a MockWebServer and reads back the headers
 * that arrived. One test sets a guest token and then a member token on the same interceptor, and
 * checks that only the latest one is sent. The other test checks the channel, device, version and
 * OS headers, and that a null region leaves its header out.
 */
package app.network.headers

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every API request carries the device, locale and channel headers and at most one of the member/guest tokens. */
@RunWith(RobolectricTestRunner::class)
class HeaderInterceptorTest {
    private val server = MockWebServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    /**
     * A fresh client holding only this interceptor is built on each call. An empty response is
     * queued first so that execute() returns, and the response is closed so the server can take
     * the next request.
     */
    private fun send(interceptor: HeaderInterceptor) {
        server.enqueue(MockResponse())
        OkHttpClient.Builder().addInterceptor(interceptor).build()
            .newCall(Request.Builder().url(server.url("/api/x")).build()).execute().close()
    }

    @Test
    fun memberAndGuestTokensReplaceEachOther() {
        // The first argument becomes x-client-region and the second becomes
        // x-distribution-channel; the second test shows this by passing null.
        val interceptor = HeaderInterceptor(RuntimeEnvironment.getApplication(), ClientDistributionInfo("cn", "official"))
        interceptor.updateGuestToken("g1")
        send(interceptor)
        server.takeRequest().let {
            assertEquals("g1", it.getHeader("x-g-token"))
            assertNull(it.getHeader("x-token"))
        }
        // Setting the member token must also drop the guest token set earlier, so only x-token
        // goes out.
        interceptor.updateToken("m1")
        send(interceptor)
        server.takeRequest().let {
            assertEquals("m1", it.getHeader("x-token"))
            assertNull(it.getHeader("x-g-token"))
        }
    }

    @Test
    fun channelAndClientHeadersAreSent() {
        val interceptor = HeaderInterceptor(RuntimeEnvironment.getApplication(), ClientDistributionInfo(null, "official"))
        interceptor.updateUuid("device-1")
        send(interceptor)
        val request = server.takeRequest()
        assertEquals("official", request.getHeader("x-distribution-channel"))
        assertNull(request.getHeader("x-client-region"))
        assertEquals("device-1", request.getHeader("x-device-id"))
        assertEquals("v1", request.getHeader("x-v"))
        // x-os carries a JSON object, and only its os field is checked here.
        assertEquals("Android", org.json.JSONObject(request.getHeader("x-os")!!).getString("os"))
    }
}
