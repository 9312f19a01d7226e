/*
 * Carries one required, non-nullable timestamp from a server time response.
 */
package com.solviria.app.data.model.dto.response

data class ServerTimeDTO(
    val timestamp: Long
)
