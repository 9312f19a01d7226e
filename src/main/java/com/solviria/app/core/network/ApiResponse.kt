/*
 * Generic server response wrapper: status code, optional message, two nullable result slots.
 */
package com.solviria.app.core.network

import androidx.annotation.Keep

@Keep
data class ApiResponse<T>(
    val code: Int,
    val message: String? = "",
    val data: T? = null,
    val payload: T? = null
)
