/*
 * Holds one recommended book from a response; only bookId and order are non-nullable, so any other
 * field may be missing.
 */
package com.solviria.app.data.model.dto.response

data class RecommendBookInfoDTO(
    val bookId: String,
    val title: String?,
    val author: String?,
    val description: String?,
    val cover: String?,
    val downloadUrl: String?,
    val genre : String?,
    val order : Int
)
