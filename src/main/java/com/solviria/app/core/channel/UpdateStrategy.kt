package com.solviria.app.core.channel

/**
 * 更新策略
 */
enum class UpdateStrategy {
    /**
     * Google Play 内更新
     */
    GOOGLE_PLAY,

    /**
     * APK 直接下载
     */
    DIRECT_APK,
}
