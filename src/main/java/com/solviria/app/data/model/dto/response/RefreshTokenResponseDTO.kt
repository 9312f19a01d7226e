/*
 * Carries a refreshed user token and its expiry value as a Long.
 */
package com.solviria.app.data.model.dto.response

data class RefreshTokenResponseDTO(
    val userToken: String,
    val userTokenExpire: Long
)
