/*
 * Holds user tokens with expiries; newUser and guestRefreshToken default to false and null when
 * omitted.
 */
package com.solviria.app.data.model.dto.response

data class LoginInfoDTO(
    val userId: String,
    val userToken: String,
    val userTokenExpire: Long,
    val refreshToken: String,
    val refreshTokenExpire: Long,
    val newUser: Boolean? = false,
    val guestRefreshToken: String? = null,
)
