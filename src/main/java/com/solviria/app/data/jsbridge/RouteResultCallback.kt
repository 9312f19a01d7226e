/*
 * Receives a RouteResult and forwards it to the bridge. On the main thread it sends the callback
 * and runs the reload and delayed-navigation steps at once. Otherwise it posts a
 * RouteCallbackRunnable with the same arguments, so the same steps run on the WebView's thread.
 */
package com.solviria.app.data.jsbridge

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.solviria.app.data.router.RouteResult

internal class RouteResultCallback(
    private val bridge: RalravexJSBridge,
    private val callbackId: String,
    private val view: WebView,
    private val requestTime: Long,
    private val reload: Boolean,
    private val delayedNavigate: Boolean,
    private val context: Context
) : Function1<RouteResult, Unit> {
    override operator fun invoke(result: RouteResult) {
        // This branch repeats RouteCallbackRunnable.run. Off the main thread the work is posted
        // through bridge.webView, and if that is null the result is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val sent = bridge.sendRouteCallbackIfCurrent(callbackId, result, view, requestTime)
            if (sent && reload) {
                bridge.webView?.reload()
            }
            if (sent && delayedNavigate) {
                // The 500 ms delay starts only after the result was sent.
                bridge.webView?.postDelayed(
                    RalravexJSBridge.RouteDelayedRunnable(context = context),
                    500L)
            }
        } else {
            // Not on the main thread: hand the result over to the WebView's thread
            bridge.webView?.post(
                RouteCallbackRunnable(
                    bridge = bridge,
                    callbackId = callbackId,
                    result = result,
                    view = view,
                    requestTime = requestTime,
                    reload = reload,
                    delayedNavigate = delayedNavigate,
                    context = context,
                )
            )
        }
    }
}
