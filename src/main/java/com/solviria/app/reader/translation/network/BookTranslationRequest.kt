/*
 * Request body naming the book, its source and target languages, and the paragraphs to translate.
 */
package com.solviria.app.reader.translation.network

data class BookTranslationRequest(
    val bookId: String,
    val bookFileType: String,
    val bookLang: String,
    val toLang: String,
    val useCache: Boolean = true,
    val paragraphs: List<BookTranslationRequestParagraph>
)
