/*
 * Supplies FileLogCache with a line parser: each line is read as JSON into a
 * MonitorFileLogMessage, and null or malformed content gives null.
 */
package com.evtanix.android.monitor.uploads.buffer.message

import app.logging.zip.FileLogCache
import app.logging.zip.LogItem
import java.io.File

/**
 * 文件方式日志存储
 */
class MonitorFileLogCache(
    file: File?,
    logMessages: List<LogItem> = ArrayList()
) : FileLogCache(file, logMessages) {

    override fun parseLine(line: String): LogItem? {
        return MonitorFileLogMessage.fromContent(line)
    }
}
