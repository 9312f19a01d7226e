package com.solviria.app.core.dir

/**
 * 存储目录类型枚举
 */
enum class DirType {
    /**
     * 文件目录
     */
    FILES,

    /**
     * 缓存目录
     */
    CACHE,
}
