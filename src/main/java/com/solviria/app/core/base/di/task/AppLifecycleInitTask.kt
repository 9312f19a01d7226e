/*
 * Startup task that the container runs as a ContextInitializer; it initializes the shared
 * AppLifecycleManager on the main thread through MainThreadUtils.runOnMain, and the context passed
 * in is not used.
 */
package com.solviria.app.core.base.di.task

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.core.utils.MainThreadUtils
import lifecycle.AppLifecycleManager
import startup.ContextInitializer

/**
 * 应用初始化服务：初始化应用生命周期管理
 */
class AppLifecycleInitTask(
    private val appLifecycleManager: AppLifecycleManager,
): ContextInitializer {

    /**
     * 初始化生命周期管理器
     */
    private fun initLifecycleManager() {
        appLifecycleManager.initialize()
        ReaderLogger.debug("AppLifecycleMgrInitTask", "AppLifecycleManager initialized")
    }

    /**
     * 同步上下文初始化函数，在主线程执行
     */
    override fun initialize(context: Context) {
        MainThreadUtils.runOnMain { initLifecycleManager() }
    }
}
