/*
 * Holds one login's type, user id, tokens and expiry millis as an immutable value that Moshi reads
 * and writes through LoginInfoJsonAdapter. Every field has a default, so LoginInfo() gives
 * loginType NONE with blank ids and tokens. The type checks are delegated to LoginType.
 */
package com.solviria.app.data.model.domain

import com.solviria.app.data.model.enums.LoginType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginInfo(
    val loginType: LoginType = LoginType.NONE,
    val userId: String = "",
    val userToken: String = "",
    val userTokenExpireMillis: Long = 0,
    val refreshToken: String = "",
    val guestRefreshToken: String? = null,
    val refreshTokenExpireMillis: Long = 0,
    val newUser: Boolean? = false
) {
    /**
     * Only checks that the token and user id are non-empty; neither expiry time is compared with
     * the clock here.
     */
    fun isValid() = userToken.isNotEmpty() && userId.isNotEmpty()
    fun isGuestLogin() = LoginType.isGuestLogin(loginType)
    fun isLoggedIn() = LoginType.isLoggedIn(loginType)
    fun isMemberLogin() = LoginType.isMemberLogin(loginType)

    // Most callers read these as properties; the JVM names keep them apart from the functions.
    @get:JvmName("validProperty") val isValid: Boolean get() = isValid()
    @get:JvmName("guestLoginProperty") val isGuestLogin: Boolean get() = isGuestLogin()
    @get:JvmName("loggedInProperty") val isLoggedIn: Boolean get() = isLoggedIn()
    @get:JvmName("memberLoginProperty") val isMemberLogin: Boolean get() = isMemberLogin()
}
