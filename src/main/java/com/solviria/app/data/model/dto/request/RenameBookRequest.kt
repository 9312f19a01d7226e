/*
 * Holds a book id, a new name, a nullable author and an optional language that defaults to null.
 */
package com.solviria.app.data.model.dto.request

data class RenameBookRequest(
    val bookId: String,
    val name: String,
    val author: String?,
    val specifiedLang: String? = null
)
