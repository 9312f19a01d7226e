/*
 * Translation result payload; every field has a default of null or an empty paragraph list.
 */
package com.solviria.app.reader.translation.network

data class BookTranslationResponse(
    val taskId: String? = null,
    val status: String? = null,
    val bookId: String? = null,
    val bookFileType: String? = null,
    val paragraphs: List<BookTranslationResponseParagraph> = emptyList()
)
