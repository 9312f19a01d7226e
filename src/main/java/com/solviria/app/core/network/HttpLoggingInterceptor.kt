package com.solviria.app.core.network

import app.log.ReaderLogger
import com.solviria.app.core.utils.ContentTypes
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * The app's HTTP log, written from its caller (LoggingApiClient). At BODY a call is logged with its text bodies
 * (ContentTypes.isTextMediaType); the answer's is read from a peeked copy. Any other body, a streamed
 * text/event-stream answer among them, is handed on unread, so its events reach the app as they come.
 */
class HttpLoggingInterceptor : Interceptor {
    enum class Level { NONE, BODY }

    var level = Level.NONE

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level == Level.NONE) return chain.proceed(request)
        val sent = request.body?.takeIf { ContentTypes.isTextMediaType(it.contentType()) }
            ?.let { body -> Buffer().also { body.writeTo(it) }.readUtf8() }
        ReaderLogger.debug(TAG, "--> ${request.method} ${request.url} ${sent ?: ""}")
        val response = chain.proceed(request)
        val received = response.body?.takeIf { ContentTypes.isTextMediaType(it.contentType()) }
            ?.let { response.peekBody(Long.MAX_VALUE).string() }
        ReaderLogger.debug(TAG, "<-- ${response.code} ${request.url} ${received ?: ""}")
        return response
    }

    private companion object {
        const val TAG = "HttpLoggingInterceptor"
    }
}
