/*
 * Request body that sends a share id, a list of book ids and the boolean flag returnExisted.
 */
package com.solviria.app.data.model.dto.request.share

data class AddShareBooksRequest(
    val shareId: String,
    val bookIds: List<String>,
    val returnExisted: Boolean
)
