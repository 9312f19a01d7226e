/*
 * Holds one login binding's state as a Moshi-deserialized value; every field has a default, so any
 * field may be absent from the JSON.
 */
package com.solviria.app.data.model.dto.response.user

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep @JsonClass(generateAdapter = true)
data class AccountBindingDTO(val provider: String? = null, val bound: Boolean = false, val bindingId: String? = null, val countryCode: String? = null, val maskedValue: String? = null, val canUnbind: Boolean = false, val unbindBlockReason: String? = null)
