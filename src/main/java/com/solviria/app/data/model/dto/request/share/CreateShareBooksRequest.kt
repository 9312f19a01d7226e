/*
 * Request body that holds only the list of book ids.
 */
package com.solviria.app.data.model.dto.request.share

data class CreateShareBooksRequest(
    val bookIds: List<String>
)
