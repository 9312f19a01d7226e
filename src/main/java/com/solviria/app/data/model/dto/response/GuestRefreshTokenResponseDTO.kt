/*
 * Carries a new guest token and its expiry, without a refresh token.
 */
package com.solviria.app.data.model.dto.response

data class GuestRefreshTokenResponseDTO(
    val guestToken: String,
    val guestTokenExpire: Long
)
