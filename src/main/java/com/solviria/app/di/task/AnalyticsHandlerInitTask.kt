/*
 * Startup initializer that runs the injected analytics handler's own setup and then logs one debug
 * line; the Context argument is not used.
 */
package com.solviria.app.di.task

import android.content.Context
import app.log.ReaderLogger
import diagnostics.AnalyticsHandler
import startup.ContextInitializer

/**
 * 分析工具初始化任务
 * 初始化分析 Handler
 */
class AnalyticsHandlerInitTask(
    private val analyticsHandler: AnalyticsHandler
) : ContextInitializer {

    override fun initialize(context: Context) {
        analyticsHandler.initialize()
        ReaderLogger.debug("AnalyticsHandlerInitTask", "AnalyticsHandler initialized")
    }

    companion object
}
