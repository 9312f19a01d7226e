/*
 * Wraps one required AccountSecurityDTO; Moshi reads it through AccountUnbindDTOJsonAdapter.
 */
package com.solviria.app.data.model.dto.response.user

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class AccountUnbindDTO(
    val security: AccountSecurityDTO,
)
