/*
 * Creates a MonitorMappedLogCache for the given file, which may be null, with an empty item list.
 */
package com.evtanix.android.monitor.uploads.buffer.message

import app.logging.zip.FileLogCache
import app.logging.zip.LogCacheFactory
import java.io.File

/**
 * mmap方式日志存储
 */
class MonitorMappedLogCacheFactory : LogCacheFactory {
    override fun create(file: File?): FileLogCache {
        return MonitorMappedLogCache(file)
    }
}
