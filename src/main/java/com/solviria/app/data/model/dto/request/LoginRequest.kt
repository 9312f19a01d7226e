/*
 * Login request body pairing an integer platform type with that platform's token string.
 */
package com.solviria.app.data.model.dto.request

data class LoginRequest(
    val platformType: Int,
    val platformToken: String
)
