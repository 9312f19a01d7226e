/*
 * Carries a plan's type, id and name, with optional preview scripts that default to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleVoicePlanSummaryDTO(
    val planType: String,
    val planId: String,
    val name: String,
    val previewScripts: List<MultiRolePreviewScriptDTO>? = null,
)
