/*
 * Holds one page of search results with nullable page, size and total counts.
 */
package com.solviria.app.data.model.dto.response

data class WebBookSearchPageDTO(
    val items: List<SearchBookInfoDTO>? = null,
    val page: Int? = null,
    val size: Int? = null,
    val total: Int? = null
)
