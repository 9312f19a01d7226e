/*
 * Carries upgrade flags, versions, publish time and text for a dialog.
 */
package com.solviria.app.data.model.domain

import androidx.annotation.Keep

@Keep
data class UpgradeDialogInfo(
    val forceUpdate: Boolean,
    val innerVersion: Int,
    val needUpdate: Boolean,
    val showUpgradePopup: Boolean,
    val publishTime: String,
    val content: String,
    val version: String
)
