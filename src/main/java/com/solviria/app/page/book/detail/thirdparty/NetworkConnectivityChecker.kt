/*
 * Checks whether a URL answers over HTTP by sending a HEAD request on the IO dispatcher. Any
 * response counts as reachable, including error status codes. Only an exception, such as a timeout
 * or a connection failure, counts as unreachable. checkAnnasConnectivity is the public entry
 * point: it calls checkConnectivity, which builds the request and hands it to probeReachable, then
 * logs the outcome.
 */
package com.solviria.app.page.book.detail.thirdparty

import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network connectivity checker for HTTP endpoints.
 * Only determines whether there is a usable HTTP endpoint response.
 */
object NetworkConnectivityChecker {
        private const val logTag = "NetworkConnectivityChecker"

    /**
     * A new client with 3-second connect and read timeouts is built on every call. The response
     * code is logged but never checked, so a 404 or a 500 still returns true.
     */
    private fun probeReachable(request: Request): Boolean {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(3))
                .readTimeout(Duration.ofSeconds(3))
                .build()
            client.newCall(request)
                .execute()
                .use { response ->
                    ReaderLogger.debug(
                        logTag,
                        "checkConnect: received HTTP response, reachable. " +
                            "method=${request.method}, code=${response.code}, url=${request.url}",
                    )
                    true
                }
        } catch (e: Exception) {
            ReaderLogger.warn(
                logTag,
                "checkConnect: no HTTP response, unreachable. " +
                    "method=${request.method}, url=${request.url}, " +
                    "exception=${e.javaClass.simpleName}, message=${e.message}",
            )
            false
        }
    }

    /**
     * Request.Builder.url throws IllegalArgumentException for a malformed URL, outside
     * probeReachable's try block. The catch in checkAnnasConnectivity turns that exception into
     * false.
     */
    private suspend fun checkConnectivity(url: String): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .head()
            .build()
        probeReachable(request)
    }

    /**
     * Check whether the given URL is currently reachable via HTTP.
     */
    suspend fun checkAnnasConnectivity(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val isAvailable = checkConnectivity(url)
            ReaderLogger.debug(logTag, "Connectivity check for $url: $isAvailable")
            isAvailable
        } catch (e: Exception) {
            ReaderLogger.error(logTag, "Error checking connectivity for $url", e)
            false
        }
    }
}
