package com.evtanix.android.monitor.uploads.buffer.cache

import java.io.FileFilter

/**
 * LogCacheManager.kt
 *
 * 用于维护Logger缓存管理功能操作接口
 * - 清理过期无效缓存
 * - 清理超出最大缓存数量的缓存
 * - 检测新的缓存上传
 */
interface LogCacheManager {

    /**
     * 清理过期缓存
     */
    fun clearExpired()

    /**
     * 查找符合条件的缓存文件并上传
     * @param filter 缓存文件过滤条件
     */
    fun uploadFiltered(filter: FileFilter)

    /**
     * 清理超出最大缓存数量的缓存
     */
    fun clearOverflow()
}
