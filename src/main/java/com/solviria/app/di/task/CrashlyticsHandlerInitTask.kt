/*
 * Startup initializer that starts crash reporting through the injected handler, then logs a debug
 * line once that call returns; the Context argument is not used.
 */
package com.solviria.app.di.task

import android.content.Context
import app.log.ReaderLogger
import diagnostics.CrashlyticsHandler
import startup.ContextInitializer

/**
 * Crashlytics 初始化任务
 * 依赖注入：CrashlyticsHandler
 */
class CrashlyticsHandlerInitTask(
    private val crashlyticsHandler: CrashlyticsHandler
) : ContextInitializer {

    override fun initialize(context: Context) {
        // 初始化 Crashlytics
        crashlyticsHandler.initialize()
        ReaderLogger.debug("CrashlyticsHandlerInitTask", "CrashlyticsHandler initialized")
    }

    companion object
}
