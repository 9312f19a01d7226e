package com.solviria.app.di.task

import android.content.Context
import com.solviria.app.App
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.reader.Reader
import com.solviria.rn.bridge.ActionHandler
import com.solviria.rn.host.RNHostDependencies
import com.solviria.rn.host.RNHostInitializer
import bundle.BundlePathResolver
import app.log.ReaderLogger
import locale.AppLanguageProvider
import startup.ContextInitializer

/**
 * React Native 初始化 Task
 *
 * 设备 ID、bundle 路径等依赖通过回调提供给 RN 宿主
 */
class RNInitTask(
    private val appConfigRepository: AppConfigRepository,
    private val fendeNexHandler: ActionHandler
) : ContextInitializer {
    companion object {
        private const val TAG = "RNInitTask"

        /**
         * 解析 RN bundle 文件路径
         *
         * @param context Application Context
         */
        private fun resolveBundlePath(context: Context): String? {
            // May return null when no bundle path can be resolved; the nullable result is passed
            // to the RN host as is.
            return BundlePathResolver.resolve(context)
        }

    }

    /**
     * The providers are lambdas, so the device ID and app language are resolved when the RN host
     * asks for them, not at initialization time.
     */
    override fun initialize(context: Context) {
        // 步骤1：初始化 RN 宿主
        val initialized = RNHostInitializer.init(
            context.applicationContext,
            RNHostDependencies(
                deviceIdProvider = { appConfigRepository.getOrGenerateUUID() },
                appLanguageProvider = { AppLanguageProvider.getAppLanguage(context) },
                readerThemeProvider = Reader.nightModeState,
                bridgeHandler = fendeNexHandler
            )
        )
        // If native libraries are unavailable, preload is skipped entirely; the RN host stays
        // uninitialized and no further RN setup happens here.
        if (!initialized) {
            ReaderLogger.warn(TAG, "RN native libraries unavailable, skip RN preload")
            return
        }

        // 步骤2：预加载 ReactHost
        RNHostInitializer.preload(App.instance.reactHost)
        ReaderLogger.debug(TAG, "RN host initialized")
    }

}
