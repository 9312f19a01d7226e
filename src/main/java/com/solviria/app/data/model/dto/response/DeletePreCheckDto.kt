/*
 * Result of a deletion pre-check: one overall flag plus optional reasons.
 */
package com.solviria.app.data.model.dto.response

data class DeletePreCheckDto(
    val canDeleteAll: Boolean,
    val cannotDeleteReasons: List<CanNotDeleteReason>?,
) {
    /**
     * Groups book ids under one shared reason.
     */
    data class CanNotDeleteReason(
        val reason: String?,
        val bookIds: List<String>?,
    )
}
