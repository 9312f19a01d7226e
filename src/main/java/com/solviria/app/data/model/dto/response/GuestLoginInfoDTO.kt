/*
 * Immutable value holding a guest's id, token, expiry time and refresh token.
 */
package com.solviria.app.data.model.dto.response

data class GuestLoginInfoDTO(
    val guestId: String,
    val guestToken: String,
    val guestTokenExpire: Long,
    val guestRefreshToken: String,
)
