package app.bridge

import app.bridge2.DismissVipDialogHandler
import app.bridge2.PrintLogHandler
import app.bridge2.ShowToastHandler
import app.bridge2.ShowVipDialogHandler
import app.bridge3.BridgeActionHandler
import app.rn.handler.AppInfoHandler
import app.rn.handler.BuildInfoHandler
import app.rn.handler.GetDeviceIdHandler
import app.rn.handler.GetDomainHandler
import app.rn.handler.GetSystemInfoHandler

/**
 * 负责注册和管理 JS Bridge 的 handler。
 */
class BridgeRegistry private constructor(
    // 当前使用的 handler 集合。
    private val handlers: MutableMap<String, JsBridgeHandler>,
) {
    /**
     * Each createDefault call builds a new mutable map, so handlers registered on one registry do
     * not affect another.
     */
    companion object {
        /**
         * 创建默认的 RN bridge handler 集合。
         *
         * @return 默认 handler registry
         */
        fun createDefault(): BridgeRegistry =
            BridgeRegistry(
                mutableMapOf(
                    "getAppInfo" to AppInfoHandler(),
                    "getAppSetting" to BuildInfoHandler(),
                    "getSystemInfo" to GetSystemInfoHandler(),
                    "getDeviceId" to GetDeviceIdHandler(),
                    "getEnv" to GetDomainHandler(),
                    "printLog" to PrintLogHandler(),
                    "showToast" to ShowToastHandler(),
                    "showLoading" to ShowVipDialogHandler(),
                    "hideLoading" to DismissVipDialogHandler(),
                    "onRaldeVanParseResult" to BridgeActionHandler(),
                ),
            )
    }

    /**
     * 根据 bridge method 名称获取对应 handler。
     *
     * @param method bridge method 名称
     * @return 命中的 handler，未命中返回 null
     */
    fun getHandler(method: String): JsBridgeHandler? = handlers[method]

    /**
     * 注册额外 handler，扩展 bridge 能力；同名 handler 会被覆盖。
     *
     * @param newHandlers 要追加的 handler 集合
     */
    fun registerHandlers(newHandlers: Map<String, JsBridgeHandler>) {
        // putAll overwrites existing keys, so a later registration under the same method name
        // replaces the earlier handler, defaults included.
        handlers.putAll(newHandlers)
    }
}
