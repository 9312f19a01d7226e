/*
 * Optional position fields for a bookmark locator; any field left unset stays null.
 */
package com.solviria.app.data.model.dto.request.bookmark

data class BookmarkLocatorValueDTO(
    val cfi: String? = null,
    val chapterCFIPath: String? = null,
    val page: Int? = null,
    val charIndex: Int? = null,
    val length: Int? = null
)
