/*
 * Moshi-adapted record of login type, user id, tokens and token expiries.
 */
package com.solviria.app.data.model.pref

import com.solviria.app.data.model.enums.LoginType
import com.squareup.moshi.JsonClass

/**
 * All parameters have defaults, so LoginInfoPref() carries LoginType.NONE's value and zero
 * expiries.
 */
@JsonClass(generateAdapter = true)
data class LoginInfoPref(
    val loginType: String = LoginType.NONE.value,
    val userId: String = "",
    val userToken: String = "",
    val userTokenExpireMillis: Long = 0,
    val refreshToken: String = "",
    val refreshTokenExpireMillis: Long = 0,
)
