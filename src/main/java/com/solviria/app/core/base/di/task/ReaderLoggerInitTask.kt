/*
 * Startup task that initializes a LogHandler, applies logging settings from CoreAppPreference, and
 * installs the handler as ReaderLogger's sink.
 */
package com.solviria.app.core.base.di.task

import android.content.Context

import startup.InitTask

import com.solviria.app.core.preference.CoreAppPreference

import app.log.LogHandler
import app.log.ReaderLogger

class ReaderLoggerInitTask(
    private val coreAppPreference: CoreAppPreference
) : InitTask {
    companion object {
        private const val TAG = "ReaderLoggerInitTask"
    }

    override suspend fun executeAsync(context: Context) {
        val readerLogger = LogHandler(context)
        readerLogger.initialize()

        LogHandlerHelper.applyLogConfig(coreAppPreference)

        // Set only after initialize and the config step, so the debug line below is written
        // through a ready handler.
        ReaderLogger.setSink(readerLogger)
        ReaderLogger.debug(TAG, "ReaderLogger initialized")
    }
}
