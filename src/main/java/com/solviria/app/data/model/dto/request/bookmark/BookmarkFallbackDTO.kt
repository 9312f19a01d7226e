/*
 * Optional text with the text before and after it, all null unless set.
 */
package com.solviria.app.data.model.dto.request.bookmark

data class BookmarkFallbackDTO(
    val content: String? = null,
    val contentBefore: String? = null,
    val contentAfter: String? = null
)
