package com.evtanix.android.monitor.uploads.buffer.cache

import android.text.format.DateUtils

/**
 * 缓存配置（用于缓存超时检测）
 */
class CacheConfig {
    /**
     * 缓存最长存活时长
     */
    var maxAge = DateUtils.DAY_IN_MILLIS * 2L

    /**
     * 缓存最多数量
     */
    var maxCount = 20
}
