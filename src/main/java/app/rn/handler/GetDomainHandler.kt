/*
 * JS bridge handler that returns DomainManager's base URL as a success result, reading it at call
 * time rather than keeping a copy in the handler.
 */
package app.rn.handler

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import com.solviria.app.data.manager.DomainManager

/**
 * RN 桥接处理器：获取当前 baseUrl
 * 返回 DomainManager.getBaseUrl() 的值
 */
class GetDomainHandler : JsBridgeHandler {

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        val baseUrl = DomainManager.baseUrl
        callback.onResult(FendeNexResultFactory.createSuccess(traceId, baseUrl))
    }
}
