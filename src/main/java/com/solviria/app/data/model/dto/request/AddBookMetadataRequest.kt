/*
 * Request body with a book's id, source code, title, file MD5 and optional group.
 */
package com.solviria.app.data.model.dto.request

data class AddBookMetadataRequest(
    val bookId: String,
    val source: Int,
    val title: String,
    val sourceFileMd5: String,
    val groupId: Int? = null
)
