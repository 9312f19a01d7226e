package com.solviria.app.data.jsbridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.log.ReaderLogger
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.toMap
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.router.RouteDispatcher
import com.solviria.app.data.router.RouteRequest
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import java.lang.reflect.ParameterizedType
import org.json.JSONObject

/**
 * The bridge a web page in the in-app browser talks to (`window.RalravexJSBridge`): `invoke` hands a
 * route url to the app's [RouteDispatcher] and answers through `window.RalravexJSBridgeCallback`
 * with the route's result; `trackEvent` forwards analytics events. A result is only delivered to
 * the page that asked: once the main frame navigates elsewhere, earlier requests get no answer.
 */
class RalravexJSBridge(private val routeDispatcher: RouteDispatcher) {

    /** The web view the bridge is injected into; null once detached. */
    var webView: WebView? = null
        private set

    /** Time of the last main-frame navigation; requests made before it belong to a page that is gone. */
    @Volatile
    private var navigationTime = 0L

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    fun inject(webView: WebView) {
        this.webView = webView
        webView.addJavascriptInterface(this, JS_NAME)
    }

    fun detach() {
        webView?.removeJavascriptInterface(JS_NAME)
        webView = null
    }

    fun onMainFrameNavigationStarted() {
        navigationTime = SystemClock.elapsedRealtime()
    }

    /** Called by the page: [payload] is a JSON JsInvokeParams ({url, options:{closeWeb, reloadWeb}}). */
    @JavascriptInterface
    fun invoke(callbackId: String, payload: String) {
        val view = webView ?: return
        val requestTime = SystemClock.elapsedRealtime()
        val params = try {
            val type = (RouteResultListenerHolder::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0]
            MoshiProvider.fromJson<JsInvokeParams>(payload, type)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "invoke: bad payload", e)
            null
        }
        if (params == null || params.url.isBlank()) {
            view.post(RunnableAction { sendResult(callbackId, JsBridgeResult.PARAM_ERROR.code, JsBridgeResult.PARAM_ERROR.message, null, view) })
            return
        }
        val reload = params.options?.reloadWeb == true
        val close = params.options?.closeWeb == true
        view.post(RunnableAction {
            routeDispatcher.dispatch(
                view.context,
                RouteRequest(
                    url = params.url,
                    source = RouteSource.WEB_JS_BRIDGE,
                    callback = RouteResultCallback(this, callbackId, view, requestTime, reload, close, view.context),
                ),
            )
        })
    }

    /** Called by the page: [payload] is {event, trackType (elk|firebase|cbas), trackAction, properties}. */
    @JavascriptInterface
    fun trackEvent(payload: String) {
        webView?.post(TrackEventRunnable(payload, this))
    }

    /**
     * Sends [result] to the page when [view] is still the bridge's view and no main-frame
     * navigation happened since [requestTime]; returns whether it was sent.
     */
    fun sendRouteCallbackIfCurrent(callbackId: String, result: RouteResult, view: WebView, requestTime: Long): Boolean {
        if (view !== webView || requestTime < navigationTime) {
            ReaderLogger.warn(TAG, "sendRouteCallbackIfCurrent: stale callback $callbackId dropped")
            return false
        }
        sendResult(callbackId, result.code, result.message, result.data, view)
        return true
    }

    private fun sendResult(callbackId: String, code: Int, message: String, data: Any?, view: WebView) {
        val json = JSONObject().put("code", code).put("message", message)
        if (data != null) json.put("data", JSONObject.wrap(data))
        view.evaluateJavascript(
            "window.$JS_CALLBACK && window.$JS_CALLBACK(${JSONObject.quote(callbackId)}, $json)",
            null,
        )
    }

    /** CBAS events: [trackAction] names the kind (click, show, display, press, slide, start, end, stay). */
    fun trackCbasEvent(event: String, trackAction: String?, properties: JSONObject?) {
        val logMap = properties?.toMap()?.toMutableMap() ?: mutableMapOf()
        when (trackAction) {
            "show" -> AnalyticsUtil.trackShow(event, logMap)
            "display" -> AnalyticsUtil.trackDisplay(event, logMap)
            "press" -> AnalyticsUtil.trackPress(event, logMap)
            "slide" -> AnalyticsUtil.trackSlide(event, logMap)
            "start" -> AnalyticsUtil.trackStart(event, logMap)
            "end" -> AnalyticsUtil.trackEnd(event, logMap)
            "stay" -> AnalyticsUtil.trackStay(event, logMap)
            else -> AnalyticsUtil.trackClick(event, logMap)
        }
    }

    /** Closes the web page after a route asked for it (closeWeb). */
    class RouteDelayedRunnable(private val context: Context) : Runnable {
        override fun run() {
            (context as? Activity)?.takeUnless { it.isFinishing }?.finish()
        }
    }

    companion object {
        private const val TAG = "RalravexJsBridge"
        const val JS_NAME = "RalravexJSBridge"
        const val JS_CALLBACK = "RalravexJSBridgeCallback"
    }
}
