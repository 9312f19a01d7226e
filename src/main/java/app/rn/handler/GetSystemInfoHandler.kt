/*
 * JS bridge handler that collects device environment values (theme, language, timezone, region,
 * network type and user agent) into one map and returns it as a success result. If any step
 * throws, the exception is logged and the callback receives an error result, so the JS side still
 * gets a reply.
 */
package app.rn.handler

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.log.ReaderLogger
import app.network.headers.HeaderInterceptor
import app.responses.FendeNexResultFactory
import com.blankj.utilcode.util.NetworkUtils
import com.solviria.app.core.base.app.BaseApp
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * RN 桥接处理器：获取系统信息
 *
 * 返回：
 * - systemTheme: 系统主题 (String)
 * - systemLanguage: 系统语言 (String)
 * - timezone: 时区 (String)
 * - region: 区域 (String)
 * - networkStatus: 网络状态 (String)
 * - ua: User-Agent (String)
 */
class GetSystemInfoHandler : JsBridgeHandler {
    companion object {
        private const val TAG = "RN_GetSystemInfoHandler"
    }

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        try {
            val result = HashMap<String, Any?>().apply {
                // Inside with(BaseApp), instance resolves to BaseApp.instance, which provides the
                // Context that the theme and language lookups need.
                with(BaseApp){
                    put("systemTheme", systemTheme(instance))
                    put("systemLanguage", systemLanguage(instance))
                }
                put("timezone", TimeZone.getDefault().id)
                // Region comes from the default Locale, not from the resources configuration that
                // systemLanguage reads.
                put("region", Locale.getDefault().country)
                put("networkStatus", networkType())
                put("ua", HeaderInterceptor.format())
            }

            callback.onResult(FendeNexResultFactory.createSuccess(traceId, result))
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "handle: e=",e)
            callback.onResult(
                FendeNexResultFactory.createError(traceId, "Get system info failed")
            )
        }
    }

    private fun networkType(): String {
        // Returns the enum constant's name, so the JS side receives a plain string.
        return NetworkUtils.getNetworkType().name
    }

    // 获取当前系统主题（亮/暗）
    private fun systemTheme(context: Context): String {
        // uiMode packs several flags, so masking with UI_MODE_NIGHT_MASK isolates the night bits;
        // every value other than NIGHT_YES, including NIGHT_UNDEFINED, maps to light.
        return if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            "dark"
        } else {
            "light"
        }
    }

    private fun systemLanguage(context: Context): String {
        // Only the first locale in the configuration's list is used, and only its language code is
        // returned, without the country.
        return context.resources.configuration.locales[0].language
    }
}
