package com.solviria.app.reader.theme

/**
 * The constant names may be persisted or compared elsewhere, so renaming them can change
 * behaviour.
 */
enum class ApplicationNightMode {
    /**
     * 表示夜间模式设置为跟随系统设置。
     * 应用将根据操作系统的深色/浅色模式自动切换。
     */
    FOLLOW_SYSTEM,

    /**
     * 表示夜间模式设置为浅色模式。
     * 应用将始终使用浅色主题。
     */
    LIGHT,

    /**
     * 表示夜间模式设置为深色模式。
     * 应用将始终使用深色主题。
     */
    DARK
}
