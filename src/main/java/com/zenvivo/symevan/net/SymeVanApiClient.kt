/*
 * Sends JSON bodies by POST to the base URL of the processor chosen by type, with a path appended.
 * Each call runs through CircuitBreaker, keyed by the interface name, the domain and the app key.
 * The call blocks the calling thread until a response arrives or a timeout hits, so it must stay
 * off the Android main thread.
 */
package com.zenvivo.symevan.net

import app.circuit.CircuitBreaker
import app.renratia.ProcessorManager
import com.orhanobut.logger.Logger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

object SymeVanApiClient {
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    fun request(type: Int, reqText: String, bindApi: String, requestInterface: String): String {
        val config = ProcessorManager.getProcessor(type).mCbasConfig
        val domain = config.baseUrl
        val authApiKey = config.appKey
        return CircuitBreaker.requestWithBreaker({
            // Any failure, whether a thrown exception or a missing body, yields this placeholder
            // text instead of an error.
            var respText: String = "request exception"
            try {
                // No separator is inserted, so either baseUrl must end with "/" or bindApi must
                // start with one.
                val fullUrl = ProcessorManager.getProcessor(type).mCbasConfig.baseUrl + bindApi
                val requestBody =
                    reqText.toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder().url(fullUrl).post(requestBody)
                    .build()
                // The status code is not checked, so the body of an error response is returned as
                // if it were a normal reply.
                respText = client.newCall(request).execute().body?.string()
                    ?: "request exception"
                Logger.e("url = $fullUrl\nreqText = $reqText\nrespText = $respText")
            } catch (e: Exception) {
                Logger.d("Network request failed. Error: ${e.message}")
            }
            respText
        }, requestInterface, domain, authApiKey)
    }
}
