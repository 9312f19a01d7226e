/*
 * Book formats, each paired with the string stored in apiValue.
 */
package com.solviria.app.reader.translation

enum class BookTranslationFormat(val apiValue: String) {
    EPUB("epub"),
    TXT("txt"),
}
