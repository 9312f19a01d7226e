/*
 * Collects LogItems into a current LogCache that logCacheFactory creates on demand and that is
 * registered by name in cacheMap, a map LoggerCache shares. addMessage appends each item and asks
 * the UploadService to upload once the cache passes the threshold. flush swaps in a fresh cache
 * and posts an upload task for the old one on the scheduler Handler. The task's outcome comes back
 * through onSuccess or onFailure, which drop that cache from cacheMap. scheduleCleanup posts a
 * delayed job that clears expired caches and uploads the files the filter accepts.
 */
package com.evtanix.android.monitor.uploads.buffer

import android.os.Handler
import app.logging.export.CallbackSource
import app.upload.MonitorUploader
import com.evtanix.android.monitor.uploads.buffer.cache.CacheConfig
import com.evtanix.android.monitor.uploads.buffer.cache.LogCacheManager
import com.evtanix.android.monitor.uploads.buffer.cache.LoggerCache
import com.evtanix.android.monitor.uploads.buffer.message.MonitorFileLogCacheFactory
import com.evtanix.android.monitor.uploads.task.UploadCallback
import com.evtanix.android.monitor.uploads.task.UploadTaskFactory
import com.evtanix.android.monitor.uploads.task.UploadTaskConfig
import config.UploadConfig as MonitorUploadConfig
import utils.FileUtil as FileUtils
import java.io.File
import java.io.FileFilter
import java.util.concurrent.ConcurrentHashMap
import app.logging.zip.LogCache
import app.logging.zip.LogCacheFactory
import app.logging.zip.LogItem
import com.evtanix.android.monitor.uploads.service.UploadService
import utils.CacheFileFactory
import com.evtanix.android.monitor.utils.MonitorLog
import com.blankj.utilcode.util.NetworkUtils

open class LoggerBuffer(
    private val appInfoConfig: CallbackSource? = null,
    private val client: MonitorUploader,
    private var uploadConfig: MonitorUploadConfig,
    private val userMd5: String,
    private val service: UploadService<LogItem>,
    private val scheduler: Handler,
) : LogBuffer<LogItem>, UploadCallback<LogCache> {

    /**
     * Uses the factory supplied by appInfoConfig's callback when present, otherwise a
     * MonitorFileLogCacheFactory.
     */
    private var logCacheFactory: LogCacheFactory = appInfoConfig?.callback ?: MonitorFileLogCacheFactory()

    private var currentCache: LogCache?= null

    /**
     * Registry of live caches keyed by name(). LoggerCache receives this same map, so entries
     * added or removed here are visible to it.
     */
    private val cacheMap = ConcurrentHashMap<String, LogCache>(64)

    // 任务运行配置
    private val uploadTaskConfig: UploadTaskConfig by lazy {
        object : UploadTaskConfig {
            override val retryCount: Int
                get() = uploadConfig.getRetryCount()

            override val retryDelay: Long
                get() = uploadConfig.getRetryDelay()

            override val handler: Handler
                get() = scheduler
        }
    }
    /**
     * Built on first use, from the cache dir and the age and count limits in uploadConfig, with
     * this buffer as its callback.
     */
    private val logCache: LogCacheManager by lazy {
        val config = CacheConfig().apply {
            maxAge = uploadConfig.getCacheMaxAge()
            maxCount = uploadConfig.getCacheMaxCount()
        }
        LoggerCache(uploadConfig.getCacheDir(), scheduler, client, config, logCacheFactory, cacheMap, this)
    }

    private object AcceptAllFilter : FileFilter {
        override fun accept(file: File?): Boolean {
            return true
        }
    }

    /**
     * Runs before any cache file can be created, so createNextCache always writes into an existing
     * directory.
     */
    init {
        ensureCacheDir()
    }

    open fun getCacheFileFilter(): FileFilter {
        return AcceptAllFilter
    }

    open fun getCleanupDelay(): Long {
        return 3000L
    }

    override fun onSuccess(cache: LogCache) {
        cache?.let { unregisterCache(it) }
    }

    /**
     * Unlike onSuccess, this also empties the cache's in-memory log list.
     */
    override fun onFailure(cache: LogCache) {
        cache?.let {
            unregisterCache(it)
            it.getLogs()?.clear()
        }
    }

    private fun postCleanup() {
        scheduler.postDelayed(object : Runnable {
            override fun run() {
                logCache.clearExpired()
                logCache.uploadFiltered(getCacheFileFilter())
            }
        }, getCleanupDelay())
    }

    private fun registerCache(cache: LogCache?) {
        cache?.let { cacheMap[it.name()] = it }
    }

    private fun unregisterCache(cache: LogCache?) {
        cache?.let { cacheMap.remove(it.name()) }
    }

    private fun flushCache() {
        logCache.clearOverflow()
    }

    private fun ensureCacheDir() {
        val dir = uploadConfig.getCacheDir()
        FileUtils.ensureDir(File(dir))
    }

    /**
     * Elvis binds tighter than >, so a missing cache counts as size 0. With a threshold of 100, a
     * size of 101 triggers an upload and 100 does not.
     */
    private fun checkSizeLimit() {
        if (currentCache?.getSize() ?: 0 > uploadConfig.getUploadThreshold()) {
            service.triggerUpload()
        }
    }

    private fun createUploadTask(cache: LogCache, userMd5: String): Runnable {
        return UploadTaskFactory.create(
                cache,
                userMd5,
                client,
                this,
                uploadTaskConfig
        )
    }

    /**
     * A null message is ignored. Once the cache holds 60 or more items, new messages are not
     * appended, but checkSizeLimit still runs.
     */
    override fun addMessage(message: LogItem?) {
        message ?: return
        message.applyLogger(appInfoConfig)
        if (currentCache == null) {
            currentCache = createNextCache()
        }
        if (getSize() < 60) {
            currentCache?.append(message)
        }
        checkSizeLimit()
    }

    override fun flush() {
        // Overflowing caches are cleared through LoggerCache first, even when offline or empty.
        flushCache()
        if (!NetworkUtils.isConnected()) {
            MonitorLog.w("Monitor.LoggerBuffer", "!HXNetworkUtils.isConnected")
            // Offline: once the cache grows too large, start a new one and forget the old one
            if (getSize() > 50) {
                unregisterCache(rotateCache())
            }
            return
        }
        if (currentCache?.getSize() ?: 0 == 0) {
            MonitorLog.w("Monitor.LoggerBuffer", "cache.size == 0")
            return
        }
        MonitorLog.d("Monitor.LoggerBuffer", "upload currentLogCache:${currentCache?.name()}")
        // Rotating before posting sends new messages to a fresh cache while the old one uploads.
        val cache = rotateCache()
        if (cache == null || cache.getSize() == 0) {
            MonitorLog.w("Monitor.LoggerBuffer", "cache == null || cache.size == 0")
            return
        }

        scheduler.post(createUploadTask(cache, userMd5))
    }

    override fun scheduleCleanup() {
        postCleanup()
    }

    // Swaps in a fresh cache and returns the previous one
    private fun rotateCache(): LogCache? {
        val cache = currentCache
        currentCache = createNextCache()
        registerCache(currentCache)
        // createNextCache has already registered the new cache. The returned old cache stays in
        // cacheMap until an upload callback or the caller unregisters it.
        return cache
    }

    override fun getSize(): Int {
        return currentCache?.getSize() ?: 0
    }

    /**
     * The file comes from CacheFileFactory, built from the cache dir and userMd5. The cache is
     * registered at once so LoggerCache sees it.
     */
    fun createNextCache(): LogCache {
        val fileName = CacheFileFactory.createCacheFile(uploadConfig.getCacheDir(), userMd5)
        MonitorLog.d("Monitor.LoggerBuffer", "createNextLoggerCache :${fileName.absoluteFile}")
        return logCacheFactory.create(fileName).apply { registerCache(this) }
    }

    fun getCurrentCache(): LogCache? {
        return currentCache
    }

    fun setCurrentCache(cache: LogCache?) {
        currentCache = cache
    }

    companion object
}
