package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import app.network.headers.HeaderInterceptor
import app.responses.FendeNexResultFactory

/**
 * Returns current network request headers.
 *
 * Input: none.
 * Output: [Map] returned as result data. Values are network headers
 * from [HeaderInterceptor.getHeaders] forwarded as-is.
 */
class GetHeadersMethod(
    private val headerInterceptor: HeaderInterceptor
) : JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // The map from the interceptor is passed through unchanged, so every entry it holds,
        // whatever the key, becomes bridge result data.
        val headers = headerInterceptor.getParams()
        callback.onResult(FendeNexResultFactory.createSuccess(traceId, headers))
    }
}
