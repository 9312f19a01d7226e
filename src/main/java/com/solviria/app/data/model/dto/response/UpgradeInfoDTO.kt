/*
 * Upgrade details in which every field is nullable.
 */
package com.solviria.app.data.model.dto.response

import androidx.annotation.Keep

@Keep
data class UpgradeInfoDTO(
    val forceUpdate: Int?,
    val innerVersion: Int?,
    val needUpdate: Int?,
    val showUpgradePopup: Int?,
    val publishTime: String?,
    val content: String?,
    val version: String?
)
