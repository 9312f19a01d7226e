package com.solviria.mid.commonbiz.elk.event.biz

/** The sign-in a LoginFailedEvent reports; value is what the event carries. */
enum class LoginMethod(val value: String) {
    GOOGLE("google"),
    WECHAT("wechat"),
}
