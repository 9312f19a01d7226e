/*
 * Multi-role settings with every field nullable and null by default; @Json fixes the Moshi JSON
 * key for ttsHost.
 */
package com.solviria.app.data.model.dto.response

import com.squareup.moshi.Json

data class MultiRoleServerConfigDTO(
    val enabled: Boolean? = null,
    val supportedLanguages: List<String>? = null,
    val customPlanLimit: Int? = null,
    @Json(name = "ttsHost") val ttsHost: String? = null
)
