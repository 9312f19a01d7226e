/*
 * Category item in a response: id and name default to empty strings and sort defaults to zero, but
 * cover has no default and may be null.
 */
package com.solviria.app.data.model.dto.response

data class BookCategoryInfoDTO(
    val id: String = "",
    val name: String = "",
    var cover: String?,
    var sort: Int = 0
)
