/*
 * Lists the TTS server choices offered on the debug page, each with a display label and an
 * optional fixed host and port. NONE and CUSTOM carry neither; for CUSTOM the page shows a form
 * instead. fromName turns a stored name back into a value.
 */
package com.solviria.app.page.debug

/**
 * TTS 服务器配置类型
 */
enum class TtsServerConfig(
    val displayName: String,
    val host: String?,
    val port: Int?
) {
    /** 不指定 */
    NONE(
        displayName = "不指定",
        host = null,
        port = null
    ),

    /** 乌兰察布服务器 */
    WULANCHABU(
        displayName = "乌兰察布 (voice1.example:7815)",
        host = "voice1.example",
        port = 7815
    ),

    /** Audio环境服务器 */
    AUDIO(
        displayName = "Audio环境 (voice2.example:8086)",
        host = "voice2.example",
        port = 8086
    ),

    /** 自定义服务器 */
    CUSTOM(
        displayName = "自定义",
        host = null,
        port = null
    );

    companion object {
        /**
         * 从枚举名称恢复枚举值
         */
        fun fromName(name: String?): TtsServerConfig {
            // Null and unknown names both give NONE, and matching against the enum name is exact.
            if (name == null) return NONE
            return entries.firstOrNull { it.name == name } ?: NONE
        }
    }
}
