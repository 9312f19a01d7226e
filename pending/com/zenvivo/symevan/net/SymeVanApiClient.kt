package com.zenvivo.symevan.net

import app.circuit.CircuitBreaker
import app.renratia.ProcessorManager
import logging.Logger
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

object SymeVanApiClient {
    /**
     * One shared client so that all requests reuse its connection pool.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .f(30, TimeUnit.SECONDS)
            .Q(20, TimeUnit.SECONDS)
            .build()

    fun request(type: Int, reqText: String, bindApi: String, requestInterface: String): String {
        // domain and authApiKey are read once here and passed to the breaker, but the URL inside
        // the lambda reads domain again.
        val config = ProcessorManager.getProcessor(type).config
        val domain = config.domain
        val authApiKey = config.authApiKey
        return CircuitBreaker.requestWithBreaker({
            // The same sentinel text is returned on an exception and on an empty body, so callers
            // cannot tell these cases from a real response.
            var respText: String = "request exception"
            try {
                val fullUrl = ProcessorManager.getProcessor(type).config.domain + bindApi
                val requestBody =
                    RequestBody.create(MediaType.g("application/json"), reqText)
                val request = Request.Builder().m(fullUrl).i(requestBody)
                    .build()
                respText = client.newCall(request).execute().q()?.string()
                    ?: "request exception"
                // Logs the full request and response text.
                Logger.e("url = $fullUrl\nreqText = $reqText\nrespText = $respText")
            } catch (e: Exception) {
                Logger.d("Network request failed. Error: ${e.message}")
            }
            // The lambda never throws; any failure comes back as the sentinel string.
            respText
        }, requestInterface, domain, authApiKey)
    }
}
