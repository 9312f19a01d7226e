/*
 * Routes a bridge action name to one of three handlers created once per dispatcher, passing along
 * the payload, traceId and callback. Extra handlers given to the constructor reach only the invoke
 * path. Every call is logged with its action, traceId and payload before routing.
 */
package fendenex

import android.app.Activity
import app.bridge.JsBridgeDispatcher
import app.bridge.JsBridgeHandler
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import bridge.TrackEventHandler
import bridge.BridgeCallback
import rn.RouteNavigateHandler

class ActionDispatcher(
    invokeExtraHandlers: Map<String, JsBridgeHandler> = emptyMap(),
) {
    // 分发 invoke action
    private val invokeHandler = JsBridgeDispatcher(extraHandlers = invokeExtraHandlers)

    // 分发导航请求，拉起其他页面
    private val navigateHandler = RouteNavigateHandler()

    // 事件埋点
    private val trackEventHandler = TrackEventHandler()

    fun dispatch(
        action: String,
        payload: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback,
    ) {

        ReaderLogger.debug(
            "RN_ActionDispatcher",
            "dispatch: action=$action, traceId=$traceId\npayload=$payload"
        )

        when (action) {
            "invoke" -> { // 分发 invoke action
                invokeHandler.dispatch(payload, traceId, activity, callback)
            }

            "trackEvent" -> {
                // trackEvent is the only branch that does not receive the activity.
                trackEventHandler.handle(payload, traceId, callback)
            }

            "navigate" -> {
                navigateHandler.handleRoute(payload, traceId, activity, callback)
            }

            else -> callback.onResult(
                FendeNexResultFactory.createInfo(
                    traceId = traceId,
                    message = "Unsupported action=$action"
                )
            )
        }
    }
}
