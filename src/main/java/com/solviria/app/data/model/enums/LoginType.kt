/*
 * Login kinds keyed by string, plus predicates that group them into logged-in, guest and member
 * states.
 */
package com.solviria.app.data.model.enums

/**
 * 登录类型枚举
 */
enum class LoginType(val value: String) {
    UNDEFINED("undefined"),     // 未初始化
    NONE("none"),               // 无登录
    GOOGLE("google"),           // Google 登录
    WECHAT("wechat"),           // 微信登录
    EMAIL("email"),             // 邮箱登录
    PHONE("phone"),             // 手机号登录
    GUEST("guest");             // 游客登录

    companion object {
        /**
         * Unmatched strings map to NONE, never to UNDEFINED.
         */
        fun fromValue(value: String): LoginType {
            return entries.find { it.value == value } ?: NONE
        }

        /**
         * GUEST counts as logged in here.
         */
        fun isLoggedIn(loginType: LoginType): Boolean {
            return loginType != NONE && loginType != UNDEFINED
        }

        fun isGuestLogin(loginType: LoginType): Boolean {
            return loginType == GUEST
        }

        /**
         * Members are the logged-in types other than GUEST: GOOGLE, WECHAT, EMAIL and PHONE.
         */
        fun isMemberLogin(loginType: LoginType): Boolean {
            return loginType != UNDEFINED
                    && loginType != NONE
                    && loginType != GUEST
        }
    }

}
