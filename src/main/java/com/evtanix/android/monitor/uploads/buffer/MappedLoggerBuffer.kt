/*
 * Extends LoggerBuffer by also writing each message's content bytes into the current cache when
 * that cache is a MonitorMappedLogCache. It flushes first when that write reports no room. Cleanup
 * waits 10 seconds and skips the current file, and a failed upload closes its cache before the
 * base handling runs.
 */
package com.evtanix.android.monitor.uploads.buffer

import android.os.Handler
import app.logging.export.CallbackSource
import app.upload.MonitorUploader
import com.evtanix.android.monitor.uploads.buffer.message.MonitorMappedLogCache
import config.UploadConfig as MonitorUploadConfig
import java.io.File
import java.io.FileFilter
import app.logging.zip.LogCache
import app.logging.zip.LogItem
import com.evtanix.android.monitor.uploads.service.UploadService
import com.evtanix.android.monitor.utils.MonitorLog

class MappedLoggerBuffer(
    appInfoConfig: CallbackSource? = null,
    client: MonitorUploader,
    uploadConfig: MonitorUploadConfig,
    userMd5: String,
    service: UploadService<LogItem>,
    scheduler: Handler,
) : LoggerBuffer(
    appInfoConfig,
    client,
    uploadConfig,
    userMd5,
    service,
    scheduler
) {
    private fun writeMapped(message: LogItem): Boolean {
        if (getCurrentCache() == null) {
            setCurrentCache(createNextCache())
        }
        // A cache of any other type is treated as having room.
        val mapped = getCurrentCache() as? MonitorMappedLogCache
        mapped?.let {
            val bytes = message.getLogMessageContent().toByteArray()
            return it.writeBytes(bytes)
        }
        return true
    }

    override fun getCacheFileFilter(): FileFilter {
        return object : FileFilter {
            override fun accept(file: File?): Boolean {
                // Excludes the file whose name matches the current cache, so the cleanup job does
                // not upload the cache still being appended to.
                return file != null && file.name != getCurrentCache()?.name()
            }
        }
    }

    override fun getCleanupDelay(): Long {
        return 10000L
    }

    override fun onFailure(cache: LogCache) {
        // 关闭该文件
        cache?.close()
        super.onFailure(cache)
    }

    override fun addMessage(message: LogItem?) {
        message ?: return
        // When the write fails, flush rotates only if online with a non-empty cache, or offline
        // with more than 50 items. Otherwise super.addMessage appends to the same cache.
        if (writeMapped(message)) {
            MonitorLog.d("Monitor.LoggerBuffer", "Mapped is enough")
            super.addMessage(message)
        } else {
            MonitorLog.d("Monitor.LoggerBuffer", "Mapped is not enough")
            flush()
            super.addMessage(message)
        }
    }

    companion object
}
