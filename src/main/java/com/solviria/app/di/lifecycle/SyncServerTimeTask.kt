/*
 * Asks the server time repository to sync on every foreground event, passing a trigger mode that
 * separates a cold start from a return from background. Background events only log.
 */
package com.solviria.app.di.lifecycle

import com.solviria.app.data.repository.time.IServerTimeRepository
import app.log.ReaderLogger
import lifecycle.LifecycleTask

/**
 * 同步服务器时间生命周期任务
 *
 * - 前台：按触发方式同步服务器时间
 */
class SyncServerTimeTask(
    private val serverTimeRepository: IServerTimeRepository,
) : LifecycleTask {

    companion object {
        private const val TAG = "SyncServerTimeTask"
    }

    override fun handleForeground(isFirstForeground: Boolean) {
        ReaderLogger.debug(TAG, "handleForeground: isFirstForeground=$isFirstForeground")
        // The first foreground maps to 1 and any later foreground maps to 3; mode 2 is never
        // passed from this task.
        val triggerMode = if (isFirstForeground) {
            1  // 冷启动
        } else {
            3  // 后台唤醒
        }
        serverTimeRepository.syncIfNeeded(triggerMode)
    }

    override fun handleBackground() {
        // 不处理后台
        ReaderLogger.debug(TAG, "handleBackground")
    }
}
