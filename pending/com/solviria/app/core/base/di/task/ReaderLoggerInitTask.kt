package com.solviria.app.core.base.di.task

import android.content.Context

import cb.InitTask

import com.solviria.app.core.preference.CoreAppPreference

import jc.ReaderLog
import jc.ReaderLogger

/**
 * Initializes the reader logger, applies the saved file and console log switches, then installs it
 * as the ReaderLog delegate.
 */
class ReaderLoggerInitTask(
    private val coreAppPreference: CoreAppPreference
) : InitTask {
    companion object {
        private const val TAG = "ReaderLoggerInitTask"
    }

    override suspend fun executeAsync(context: Context) {
        val readerLogger = ReaderLogger(context)
        readerLogger.initialize()

        LogHandlerHelper.setFileLogEnabled(LogHandlerHelper.loadFileLogEnabled(coreAppPreference))
        LogHandlerHelper.setConsoleLogEnabled(LogHandlerHelper.loadConsoleLogEnabled(coreAppPreference))

        // The delegate is set only after initialize and the preference switches, so no log line
        // passes through a half-configured logger.
        ReaderLog.setDelegate(readerLogger)
        ReaderLog.d(TAG, "ReaderLogger initialized")
    }
}
