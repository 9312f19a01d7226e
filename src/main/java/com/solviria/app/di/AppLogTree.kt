/*
 * Forwards every Timber log call to ReaderLogger at the matching level, substituting "Timber" when
 * no tag is given.
 */
package com.solviria.app.di

import android.util.Log
import app.log.ReaderLogger
import timber.log.Timber

class AppLogTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val safeTag = tag ?: "Timber"
        when (priority) {
            Log.VERBOSE -> ReaderLogger.verbose(safeTag, message, t)
            Log.DEBUG -> ReaderLogger.debug(safeTag, message, t)
            Log.INFO -> ReaderLogger.info(safeTag, message, t)
            Log.WARN -> ReaderLogger.warn(safeTag, message, t)
            // ASSERT shares the error level, and any unknown priority falls back to debug.
            Log.ERROR, Log.ASSERT -> ReaderLogger.error(safeTag, message, t)
            else -> ReaderLogger.debug(safeTag, message, t)
        }
    }
}
