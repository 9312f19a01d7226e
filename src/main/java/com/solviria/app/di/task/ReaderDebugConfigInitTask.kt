/*
 * Startup step that copies the locally stored chunk TTS switch into the reader analytics module
 * and logs the value it used.
 */
package com.solviria.app.di.task

import android.content.Context
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.reader.Reader
import app.log.ReaderLogger
import startup.InitTask

/**
 * 阅读器调试配置初始化任务。
 *
 * 将 App 层本地保存的调试开关同步到 Reader SDK，未设置时默认开启。
 */
class ReaderDebugConfigInitTask(
    private val coreAppPreference: AppPreferences,
) : InitTask {
    override suspend fun executeAsync(context: Context) {
        // A null local value (never set) falls back to true, so chunk TTS is on by default; a
        // stored false is kept as is.
        val isChunkTtsEnabled = coreAppPreference.getChunkTtsEnabledLocal() ?: true
        Reader.analytics.updateChunkTtsEnabled(isChunkTtsEnabled)
        ReaderLogger.debug(TAG, "isChunkTtsEnabledLocal=$isChunkTtsEnabled")
    }

    private companion object {
        private const val TAG = "ReaderDebugConfigInitTask"
    }
}
