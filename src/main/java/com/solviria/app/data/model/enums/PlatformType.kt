/*
 * Integer platform codes with descriptions; the listed codes are 2 to 4.
 */
package com.solviria.app.data.model.enums

/**
 * 平台类型枚举
 */
enum class PlatformType(val code: Int, val description: String) {
    FIREBASE_UNIFIED(2, "Firebase统一登录"),
    WECHAT(3, "微信登录"),
    EMAIL(4, "邮箱登录");

    companion object {
        /**
         * Returns null for any unlisted code, such as 1.
         */
        fun fromCode(code: Int): PlatformType? = entries.find { it.code == code }
    }
}
