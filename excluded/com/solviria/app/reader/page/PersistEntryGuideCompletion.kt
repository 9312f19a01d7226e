/*
 * Marks the reading entry guide complete in preferences, logging a warning rather than throwing
 * when the save fails.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import com.solviria.app.reader.preference.ReaderPreference
import java.util.concurrent.CancellationException

/**
 * 写入阅读入口引导「已完成」状态，失败时只记录日志
 */
internal suspend fun persistEntryGuideCompletion() {
    try {
        ReaderPreference.setEntryGuideCompleted()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ReaderLogger.warn("ReaderViewModel", "阅读入口引导完成标记保存失败，下次会话可重试", e)
    }
}
