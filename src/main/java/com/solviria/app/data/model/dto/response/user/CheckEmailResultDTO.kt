/*
 * Holds a required userType string and two nullable platform strings, none defaulted.
 */
package com.solviria.app.data.model.dto.response.user

data class CheckEmailResultDTO(
    val userType: String,
    val platformType: String?,
    val platformTypeDesc: String?,
)
