/*
 * Turns an OkHttp enqueue callback into a suspending call: the coroutine resumes with the response
 * or throws the I/O error, and cancelling the coroutine cancels the request.
 */
package com.solviria.app.core.extensions

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 让异步请求 直接返回 Response
 */
suspend fun okhttp3.Call.await(): okhttp3.Response =
    suspendCancellableCoroutine { cont ->
        enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // If the coroutine was cancelled first, the response is closed so it is not left
                // open.
                cont.resume(response) {
                    response.close()
                }
            }
        })
        cont.invokeOnCancellation { cancel() }
    }
