/*
 * Suspending startup initializer that builds a LogHandler for the given Context, sets it up, and
 * hands it to the upload manager as its compressor. It then applies the log settings stored in
 * AppPreferences and only afterwards makes the handler the ReaderLogger sink.
 */
package com.solviria.app.di.task

import android.content.Context
import app.log.LogHandler
import app.log.ReaderLogger
import com.solviria.app.core.base.di.task.LogHandlerHelper
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.data.manager.LogUploadManager
import startup.ContextSuspendInitializer

/**
 * ReaderLogger 初始化任务
 */
class ReaderLoggerInitTask(
    private val coreAppPreference: AppPreferences,
    private val logUploadManager: LogUploadManager
) : ContextSuspendInitializer {

    override suspend fun initSuspend(context: Context) {
        val logHandler = LogHandler(context)
        logHandler.initialize()

        logUploadManager.setCompressor(logHandler)

        LogHandlerHelper.applyLogConfig(coreAppPreference)

        // Set last, so the handler is already set up and configured before ReaderLogger routes
        // messages to it.
        ReaderLogger.setSink(logHandler)

        ReaderLogger.debug("ReaderLoggerInitTask", "ReaderLogger initialized")
    }

    companion object
}
