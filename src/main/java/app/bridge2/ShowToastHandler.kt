/*
 * Reads the "text" argument, shows it as a short toast and replies with success; a missing,
 * non-string or empty text gets a warning result and no toast.
 */
package app.bridge2

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import com.blankj.utilcode.util.ToastUtils

/**
 * RN 侧调用 ShowToast 时的处理器：
 * 1. 读取 text 参数；
 * 2. 弹出 Toast；
 * 3. 返回成功结果，便于 RN 感知执行状态。
 */
class ShowToastHandler : JsBridgeHandler {

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        val message = args["text"] as? String
        if (message.isNullOrEmpty()) {
            callback.onResult(FendeNexResultFactory.createWarning(traceId, "text missing"))
            // Returning here ensures the callback receives exactly one result per call.
            return
        }



        ToastUtils.showShort(message)
        callback.onResult(FendeNexResultFactory.createSuccess(traceId))
    }
}
