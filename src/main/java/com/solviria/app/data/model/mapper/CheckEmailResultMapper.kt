/*
 * Turns the email-check response into a domain result. It returns null when the response's
 * userType maps to no EmailState, so callers must handle a missing result.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.user.CheckEmailResult
import com.solviria.app.data.model.dto.response.user.CheckEmailResultDTO
import com.solviria.app.data.model.enums.EmailState

fun CheckEmailResultDTO.toDomain(): CheckEmailResult? {
    val emailState = EmailState.from(userType) ?: return null
    return CheckEmailResult(
        emailState = emailState,
        platformType = platformType,
        platformTypeDesc = platformTypeDesc
    )
}
