package app.bridge

import bridge.BridgeCallback
import android.app.Activity

/** 单个 bridge 方法的原生实现。 */
interface JsBridgeHandler {
    /**
     * 处理一次 JS 到 RN 的方法调用，并在当前 Activity 语义下回写一个结果。
     */
    fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback,
    )
}
