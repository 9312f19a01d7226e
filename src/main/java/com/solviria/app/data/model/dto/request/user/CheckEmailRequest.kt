/*
 * Request body that carries only the email address.
 */
package com.solviria.app.data.model.dto.request.user

data class CheckEmailRequest(
    val email: String
)
