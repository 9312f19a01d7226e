/*
 * Request body listing the book ids to check before a deletion.
 */
package com.solviria.app.data.model.dto.request

data class DeletePreCheckRequest(
    val bookIds: List<String>
)
