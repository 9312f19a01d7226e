/*
 * Share details with a nullable id, cover, title, descrption and book list.
 */
package com.solviria.app.data.model.dto.response.share

data class ShareDetailDTO(
	val shareId: String?,
	val books: List<ShareBookDTO>?,
	val coverUrl: String?,
	val title: String?,
	val descrption: String?
) {
	/**
	 * Only bookId is non-null; the other book fields may be null.
	 */
	data class ShareBookDTO(
		val bookId: String,
		val coverUrl: String?,
		val title: String?,
		val sourceFileMd5: String?
	)
}
