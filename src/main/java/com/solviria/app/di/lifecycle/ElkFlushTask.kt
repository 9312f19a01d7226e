/*
 * Flushes the analytics handler on both foreground and background events, so queued events are
 * pushed out whenever the app's visibility changes.
 */
package com.solviria.app.di.lifecycle

import app.analytics2.HandlerHolder
import app.log.ReaderLogger
import lifecycle.LifecycleTask

/**
 * ELK 事件上报生命周期任务
 *
 * - 前台：触发 flush 兜底
 * - 后台：触发 flush
 */
class ElkFlushTask : LifecycleTask {

    companion object {
        private const val TAG = "ElkFlushTask"
    }

    /**
     * When HandlerHolder has no handler, the null check skips the flush, both here and in
     * handleBackground.
     */
    override fun handleForeground(isFirstForeground: Boolean) {
        ReaderLogger.info(TAG, "handleForeground: isFirstForeground=$isFirstForeground")
        // 前台：触发 flush 兜底
        HandlerHolder.getHandler()?.flush()
    }

    override fun handleBackground() {
        ReaderLogger.info(TAG, "handleBackground")
        // 后台：触发 flush
        HandlerHolder.getHandler()?.flush()
    }
}
