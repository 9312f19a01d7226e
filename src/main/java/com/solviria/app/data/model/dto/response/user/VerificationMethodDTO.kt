/*
 * A required type with optional bindingId and maskedValue, both defaulting to null; @JsonClass
 * routes Moshi to VerificationMethodDTOJsonAdapter.
 */
package com.solviria.app.data.model.dto.response.user

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class VerificationMethodDTO(
    val type: String,
    val bindingId: String? = null,
    val maskedValue: String? = null,
)
