/*
 * Request body that identifies one book by its id and title.
 */
package com.solviria.app.data.model.dto.request.share

data class SensitiveBookRequest(
    val bookId: String,
    val title: String
)
