package com.solviria.app.core.utils

import android.util.Patterns

/**
 * 邮箱校验工具类
 */
object EmailValidator {

    /**
     * 校验邮箱格式是否合法
     *
     * @param email 要校验的邮箱地址
     * @return 如果邮箱格式有效返回 true，否则返回 false
     */
    fun isValidEmail(email: String?): Boolean {
        // Null and empty are rejected before the pattern runs, so the matcher always receives a
        // string.
        return !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
