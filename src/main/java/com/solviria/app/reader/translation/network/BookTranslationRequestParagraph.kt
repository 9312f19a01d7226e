/*
 * One source paragraph sent for translation, paired with its cfi string.
 */
package com.solviria.app.reader.translation.network

data class BookTranslationRequestParagraph(
    val cfi: String,
    val text: String
)
