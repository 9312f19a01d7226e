package net.http.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends every request with "Connection: close", so the server closes the connection after the
 * reply and no pooled keep-alive connection is reused (stale pooled connections after network
 * changes otherwise fail the next request).
 */
class ConnectionCloseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Connection", "close").build())
}
