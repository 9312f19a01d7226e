package com.solviria.mid.commonbiz.elk.event.biz

/** Where a sign-in failed: in the platform SDK or at the server API; value is what the event carries. */
enum class LoginStage(val value: String) {
    SDK("sdk"),
    API("api"),
}
