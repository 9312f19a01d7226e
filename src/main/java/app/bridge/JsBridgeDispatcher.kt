package app.bridge

import bridge.BridgeCallback
import app.responses.FendeNexResultFactory
import android.app.Activity

/**
 * JS 消息到原生 handler 的最薄分发层。
 *
 * 它负责读取 method/args、做 handler 级路由和 fallback，但不负责页面流程判断。
 */
class JsBridgeDispatcher(
    private val registry: BridgeRegistry = BridgeRegistry.createDefault(),
    extraHandlers: Map<String, JsBridgeHandler> = emptyMap(),
) {
    /**
     * Extra handlers are merged into the shared registry, replacing any default with the same
     * method name.
     */
    init {
        if (extraHandlers.isNotEmpty()) {
            registry.registerHandlers(extraHandlers)
        }
    }

    companion object

    /**
     * 完成一次 JS 消息分发。
     *
     * 不变量：
     * 1. `method` 必须收敛到 handler 路由；
     * 2. `args` 缺失或类型不对时统一退化成空 map；
     * 3. warning / info 由 dispatcher 自己构造，不把解释责任丢给外层；
     * 4. 真正的页面动作仍然只能在各自 handler 内发生。
     */
    fun dispatch(
        payload: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback,
    ) {
        val method = payload["method"] as? String
        // An absent or non-map args value becomes an empty map, so handlers never receive null.
        val args = payload["args"] as? Map<String, Any?> ?: emptyMap()

        // A null or empty method returns a warning and stops before any handler lookup.
        if (method.isNullOrEmpty()) {
            callback.onResult(
                FendeNexResultFactory.createWarning(traceId, "method missing"),
            )
            return
        }

        // onRaldeVanParseResult is routed only when bridgeChannel equals "raldevanEngine"; any
        // other value is rejected with a warning.
        if (method == "onRaldeVanParseResult" && payload["bridgeChannel"] != "raldevanEngine") {
            callback.onResult(
                FendeNexResultFactory.createWarning(traceId, "invalid RaldeVan bridgeChannel"),
            )
            return
        }

        // An unknown method yields an info result, not a warning, and no handler runs.
        val handler = registry.getHandler(method)
            ?: return callback.onResult(
                FendeNexResultFactory.createInfo(traceId, "method not found: $method"),
            )

        handler.handle(args, traceId, activity, callback)
    }
}
