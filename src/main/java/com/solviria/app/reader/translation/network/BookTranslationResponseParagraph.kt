/*
 * One translated paragraph; cfi may be null, and translation defaults to an empty string.
 */
package com.solviria.app.reader.translation.network

data class BookTranslationResponseParagraph(
    val cfi: String? = null,
    val translation: String = ""
)
