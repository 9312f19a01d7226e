/*
 * Checks that LoggingApiClient points Retrofit services at the base URL set with updateServerUrl,
 * and adds the header interceptors passed to its constructor. Each test uses its own MockWebServer
 * instances and reads the request the server received. The second test changes the URL before
 * creating a service and counts the requests on each server to prove the new host was used.
 */
package app.network2

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.GET

/** Services of the app's API client reach the base URL the container sets, with its header interceptors. */
@RunWith(RobolectricTestRunner::class)
class LoggingApiClientTest {
    interface PingService {
        @GET("api/ping")
        suspend fun ping(): ResponseBody
    }

    private val first = MockWebServer()
    private val second = MockWebServer()

    @Before
    fun start() {
        first.start()
        second.start()
    }

    @After
    fun stop() {
        first.shutdown()
        second.shutdown()
    }

    /**
     * Sets x-token on every request, so the test can see that the client really applies the
     * interceptors it was given.
     */
    private val header = Interceptor { chain -> chain.proceed(chain.request().newBuilder().header("x-token", "t1").build()) }

    @Test
    fun requestsGoToTheConfiguredHostWithHeadersAndNoKeepAlive() = runBlocking {
        // A JSON answer: the log reads a copy of it, and the service still gets it whole.
        first.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("ok"))
        // The base URL is set after construction, and createService uses whatever URL was set
        // last.
        val client = LoggingApiClient(listOf(header)).apply { updateServerUrl(first.url("/").toString()) }
        assertEquals("ok", client.createService(PingService::class.java).ping().string())
        val request = first.takeRequest()
        assertEquals("/api/ping", request.path)
        assertEquals("t1", request.getHeader("x-token"))
        // Connection: close shows that the client does not keep connections alive between calls.
        assertEquals("close", request.getHeader("Connection"))
    }

    @Test
    fun servicesCreatedAfterAHostChangeUseTheNewHost() = runBlocking {
        second.enqueue(MockResponse().setBody("moved"))
        val client = LoggingApiClient(emptyList()).apply { updateServerUrl(first.url("/").toString()) }
        // Only the second URL should be used, since the service is created after the change.
        client.updateServerUrl(second.url("/").toString())
        assertEquals("moved", client.createService(PingService::class.java).ping().string())
        assertEquals(0, first.requestCount)
        assertEquals(1, second.requestCount)
    }
}
