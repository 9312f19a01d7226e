/*
 * Creates a MonitorFileLogCache for the given file, starting with an empty item list.
 */
package com.evtanix.android.monitor.uploads.buffer.message

import app.logging.zip.FileLogCache
import app.logging.zip.LogCacheFactory
import java.io.File

/**
 * 文件方式日志存储
 */
class MonitorFileLogCacheFactory : LogCacheFactory {
    override fun create(file: File): FileLogCache {
        return MonitorFileLogCache(file)
    }
}
