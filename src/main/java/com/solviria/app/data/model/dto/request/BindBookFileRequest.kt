/*
 * Request body linking one uploaded file id to one book id.
 */
package com.solviria.app.data.model.dto.request

data class BindBookFileRequest(
    val bookId: String,
    val fileId: String
)
