/*
 * Manages a directory of cached log files: uploadFiltered scans it, builds a LogCache for each
 * accepted file through the factory, loads it and posts an upload task on the scheduler Handler
 * when the device is online. idleHandleLogCacheMap, supplied by the constructor and keyed by cache
 * name, records which caches are already being handled, so a repeated scan skips them. Empty
 * caches, and caches whose name gives no user prefix, are deleted instead of uploaded.
 * clearExpired and clearOverflow pass the pruning by age and by count to FileUtil with the
 * CacheConfig limits.
 */
package com.evtanix.android.monitor.uploads.buffer.cache

import android.os.Handler
import com.evtanix.android.monitor.uploads.task.UploadTaskConfig as IUploadTaskConfig
import com.evtanix.android.monitor.uploads.task.UploadCallback
import com.evtanix.android.monitor.uploads.task.UploadTaskFactory
import app.upload.MonitorUploader
import com.evtanix.android.monitor.utils.MonitorLog as Logger
import com.blankj.utilcode.util.NetworkUtils
import app.logging.zip.LogCache
import app.logging.zip.LogCacheFactory
import utils.FileUtil
import monitor.HXMonitor
import java.io.File
import java.io.FileFilter
import java.util.concurrent.ConcurrentHashMap

/**
 * ElkLoggerService 日志存储实现
 */
class LoggerCache(
    private val cacheDirectory: String,
    private val scheduler: Handler,
    private val client: MonitorUploader,
    private val config: CacheConfig,
    private val fileLogCacheFactory: LogCacheFactory,
    private val idleHandleLogCacheMap: ConcurrentHashMap<String, LogCache>,
    private val callback: UploadCallback<LogCache>
) : LogCacheManager {

    companion object {
        private const val TAG = "Monitor.LoggerCache"
    }

    /**
     * Keyed by name() so that isAlreadyHandled, which looks up the same key, finds the cache; a
     * null cache is ignored.
     */
    private fun putIdleCache(logCache: LogCache?) {
        if (logCache != null) {
            idleHandleLogCacheMap[logCache.name()] = logCache
        }
    }

    /**
     * Every task gets the same lazily built config, whose handler is the scheduler, together with
     * the shared client and callback.
     */
    private fun createUploadTask(cache: LogCache, userMd5: String): Runnable {
        return UploadTaskFactory.create(cache, userMd5, client, callback, uploadTaskConfig)
    }

    private val uploadTaskConfig: IUploadTaskConfig by lazy {
        object : IUploadTaskConfig {
            override val handler: Handler
                get() = scheduler
        }
    }

    /**
     * Takes the text before the first '-': the name "a1b2-x" gives "a1b2" and a name without '-'
     * comes back whole. Only a null name gives null, because split always yields at least one
     * element.
     */
    private fun extractUserMd5(fileName: String?): String? {
        return fileName?.split("-")?.let { if(it.isNotEmpty()) it[0] else null}
    }

    /**
     * True only when a cache with the same name is already in the map; a null cache counts as not
     * handled.
     */
    private fun isAlreadyHandled(logCache: LogCache?): Boolean {
        return logCache != null && idleHandleLogCacheMap[logCache.name()] != null
    }

    private fun uploadCacheFile(cacheFile: File): Unit {
        Logger.debug(TAG, "ElkLoggerService.uploadLoggerCache() cacheFile= ${cacheFile.absolutePath}")
        uploadLogCache(fileLogCacheFactory.create(cacheFile))
    }

    /**
     * The handled check runs before load, so a cache already in progress is not loaded again. A
     * loaded cache with no items is deleted. One with items is registered in the map before its
     * user prefix is read.
     */
    private fun uploadLogCache(loggerCache: LogCache?) {
        if (loggerCache != null && !isAlreadyHandled(loggerCache)) {
            loggerCache.load()
            if (loggerCache.size > 0) {
                // The cache is marked as handled before the network check. If the device is
                // offline, the entry is removed again so that a later scan retries the file.
                putIdleCache(loggerCache)
                val userId = extractUserMd5(loggerCache.name())
                if (userId != null) {
                    uploadIfConnected(loggerCache, userId)
                } else {
                    Logger.warn(TAG, "uploadLoggerMessages() userMd5.isNullOrEmpty().")
                    // Without a user prefix the file cannot be uploaded, so it is deleted rather
                    // than kept for a later retry.
                    loggerCache.delete()
                }
            } else {
                loggerCache.delete()
                Logger.warn(TAG, "uploadLoggerMessages() isAlreadyHandleLog. ")
            }
        }
    }

    /**
     * scheduler.post runs the task later on the Handler's thread, so this method returns before
     * the upload starts.
     */
    private fun uploadIfConnected(loggerCache: LogCache, userInfoMd5: String) {
        val hxMonitor = HXMonitor.getInstance()
        if (!NetworkUtils.isConnected()) {
            Logger.warn(TAG, "!HXNetworkUtils.isConnected")
            idleHandleLogCacheMap.remove(loggerCache.name())
            return
        }
        if (loggerCache.size == 0) {
            Logger.warn(TAG, "cache == null || cache.size == 0")
            return
        }
        Logger.debug(TAG, "upload cache file, filename:${loggerCache.name()}")
        scheduler.post(createUploadTask(loggerCache, userInfoMd5))
    }

    override fun clearExpired() {
        FileUtil.deleteExpiredFiles(cacheDirectory, config.maxAge)
    }

    /**
     * Returns without work when the directory is missing or listFiles gives null or nothing.
     * Otherwise each accepted file is processed in listing order, and files whose cache is already
     * in the map are skipped inside uploadLogCache.
     */
    override fun uploadFiltered(filter: FileFilter): Unit {
        val caches = File(cacheDirectory)
        if (!caches.exists()) return
        val cacheFiles = caches.listFiles()
        if(cacheFiles != null && cacheFiles.isNotEmpty()) {
            cacheFiles.forEach { cacheFile ->
                if (filter.accept(cacheFile)) {
                    uploadCacheFile(cacheFile)
                } else {
                    Logger.debug(TAG, "uploadLoggerCache filter")
                }
            }
        }
    }

    override fun clearOverflow() {
        FileUtil.deleteOverflowFiles(cacheDirectory, config.maxCount)
    }
}
