/*
 * Two login providers, Google and WeChat, each paired with a lowercase string value.
 */
package com.solviria.app.cbas.login

enum class LoginType(val value: String) {
    GOOGLE("google"),
    WECHAT("wechat")
}
