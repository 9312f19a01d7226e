/*
 * Gathers an account's password, phone, email, OAuth and verification state, with each part
 * defaulted when absent from the JSON.
 */
package com.solviria.app.data.model.dto.response.user

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep @JsonClass(generateAdapter = true)
data class AccountSecurityDTO(
    val hasPassword: Boolean = false,
    val canSetPassword: Boolean = false,
    val canChangePassword: Boolean = false,
    val usableLoginMethodCount: Int = 0,
    val phone: AccountBindingDTO = AccountBindingDTO(),
    val email: AccountBindingDTO = AccountBindingDTO(),
    val oauth: List<AccountBindingDTO> = emptyList(),
    val verificationMethods: List<VerificationMethodDTO> = emptyList(),
) {
    /**
     * PHONE and EMAIL pick the fixed bindings; any other string is matched against OAuth
     * providers, and an unmatched one yields an unbound placeholder carrying that provider.
     */
    fun binding(method: String): AccountBindingDTO = when (method) {
        "PHONE" -> phone
        "EMAIL" -> email
        else -> oauth.firstOrNull { it.provider == method } ?: AccountBindingDTO(provider = method)
    }
}
