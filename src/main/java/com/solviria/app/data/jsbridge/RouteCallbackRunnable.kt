/*
 * Delivers a route result to the bridge from whichever thread runs this Runnable. Only when
 * sendRouteCallbackIfCurrent returns true does it reload the WebView or schedule a
 * RouteDelayedRunnable 500 ms later.
 */
package com.solviria.app.data.jsbridge

import android.content.Context
import android.webkit.WebView
import com.solviria.app.data.router.RouteResult

class RouteCallbackRunnable(
    private val bridge: RalravexJSBridge,
    private val callbackId: String,
    private val result: RouteResult,
    private val view: WebView,
    private val requestTime: Long,
    private val reload: Boolean,
    private val delayedNavigate: Boolean,
    private val context: Context,
) : Runnable {
    override fun run() {
        val sent = bridge.sendRouteCallbackIfCurrent(callbackId, result, view, requestTime)
        // The follow-ups act on bridge.webView, not the view passed in, and are skipped when it is
        // null.
        if (sent && reload) {
            bridge.webView?.reload()
        }
        if (sent && delayedNavigate) {
            bridge.webView?.postDelayed(
                RalravexJSBridge.RouteDelayedRunnable(context = context),
                500L)
        }
    }
}
