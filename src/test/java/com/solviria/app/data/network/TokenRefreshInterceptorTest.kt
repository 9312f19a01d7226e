/*
 * Runs a real OkHttp client against MockWebServer with a TokenRefreshInterceptor subclass whose
 * hooks are fixed: expired code 40101, header x-token, a counting refreshToken and a currentToken
 * that reads a stored field. Each test queues replies in order and sends one request with a token.
 * It then checks the reply the caller sees, how many requests reached the server, the header each
 * carried and how often refresh ran. The cases cover a 401, the expired code in a body, a failed
 * refresh, a token already changed and a plain pass-through.
 */
package com.solviria.app.data.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An expired token (HTTP 401 or the expired code in the body) is refreshed once and the request sent again. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshInterceptorTest {
    private val server = MockWebServer()

    /**
     * The second constructor argument throws IllegalStateException if it is ever invoked, so these
     * tests pass only while the interceptor never calls it.
     */
    private class Interceptor(private val refreshed: String?) : TokenRefreshInterceptor(
        RuntimeEnvironment.getApplication(), { error("not used") },
    ) {
        // The token store read through currentToken; it starts as "old" and a successful refresh
        // overwrites it.
        var stored: String? = "old"
        var refreshCount = 0
        override fun getTag() = "test"
        override fun getExpiredTokenCode() = 40101
        override fun getAuthHeaderName() = "x-token"
        // Built with null, this returns null and leaves stored untouched, which drives the
        // failed-refresh path.
        override fun refreshToken(): String? {
            refreshCount++
            return refreshed?.also { stored = it }
        }
        override fun currentToken() = stored
    }

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Builds a fresh client for each call and sends GET /api/me with the token in x-token; callers
     * close the Response through use.
     */
    private fun call(interceptor: Interceptor, token: String = "old") =
        OkHttpClient.Builder().addInterceptor(interceptor).build()
            .newCall(Request.Builder().url(server.url("/api/me")).header("x-token", token).build()).execute()

    @Test
    fun unauthorizedIsRetriedOnceWithTheNewToken() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("{\"code\":0}"))
        val interceptor = Interceptor("new")
        call(interceptor).use { assertEquals(200, it.code) }
        assertEquals(1, interceptor.refreshCount)
        // takeRequest yields requests in arrival order: first the original with "old", then the
        // retry with "new".
        assertEquals("old", server.takeRequest().getHeader("x-token"))
        assertEquals("new", server.takeRequest().getHeader("x-token"))
    }

    @Test
    fun expiredCodeInTheBodyAlsoRefreshes() {
        // The status is 200 here, so only the body's code 40101 can trigger the refresh.
        server.enqueue(MockResponse().setBody("{\"code\":40101,\"message\":\"expired\"}"))
        server.enqueue(MockResponse().setBody("{\"code\":0}"))
        val interceptor = Interceptor("new")
        // The caller receives the retried reply's body, not the expired one.
        call(interceptor).use { assertEquals("{\"code\":0}", it.body!!.string()) }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun failedRefreshHandsBackTheOriginalReply() {
        server.enqueue(MockResponse().setResponseCode(401))
        val interceptor = Interceptor(null)
        call(interceptor).use { assertEquals(401, it.code) }
        // With no new token there is no retry, so only one request arrives and the 401 comes back
        // unchanged.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun tokenRefreshedMeanwhileIsReusedWithoutAnotherRefresh() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("{\"code\":0}"))
        // stored differs from the "old" the request carried, so the interceptor must send it as
        // is; a refreshCount of 0 proves refreshToken was skipped.
        val interceptor = Interceptor("unused").apply { stored = "fresh" }
        call(interceptor, token = "old").use { assertEquals(200, it.code) }
        assertEquals(0, interceptor.refreshCount)
        server.takeRequest()
        assertEquals("fresh", server.takeRequest().getHeader("x-token"))
    }

    @Test
    fun otherRepliesPassThrough() {
        // A body code other than 40101, here 500 under HTTP 200, is neither refreshed nor retried.
        server.enqueue(MockResponse().setBody("{\"code\":500}"))
        val interceptor = Interceptor("new")
        call(interceptor).use { assertEquals(200, it.code) }
        assertEquals(0, interceptor.refreshCount)
    }
}
