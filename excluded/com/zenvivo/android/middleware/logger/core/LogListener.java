/*
 * Callback interface that receives each log record with its level and tag.
 */
package com.zenvivo.android.middleware.logger.core;

import com.zenvivo.android.middleware.logger.event.Level;

/**
 * 日志事件监听器。
 */
public interface LogListener {

    void onLog(Level level, String tag, LogRecord event);
}
