/*
 * Request body that adds the given book IDs to one share.
 */
package com.solviria.app.data.model.dto.request

data class AddShareBooksRequest(
    val shareId: String,
    val bookIds: List<String>,
    val returnExisted: Boolean
)
