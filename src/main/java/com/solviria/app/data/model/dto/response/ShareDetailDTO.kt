/*
 * Response for one share with nullable title, cover, description and book list; within each book
 * only bookId is non-null.
 */
package com.solviria.app.data.model.dto.response

data class ShareDetailDTO(
    val books: List<ShareBookDTO>?,
    val coverUrl: String?,
    val title: String?,
    val descrption: String?
) {
    data class ShareBookDTO(
        val bookId: String,
        val coverUrl: String?,
        val title: String?,
        val sourceFileMd5: String?
    )
}
