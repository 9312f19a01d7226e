/*
 * Pairs an email's EmailState with an optional platform type and its description.
 */
package com.solviria.app.data.model.domain.user

import com.solviria.app.data.model.enums.EmailState

data class CheckEmailResult(
    val emailState: EmailState,
    val platformType: String?,
    val platformTypeDesc: String?
)
