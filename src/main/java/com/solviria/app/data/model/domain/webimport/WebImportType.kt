/*
 * Kinds of web import; fromValue ignores case and maps anything but FONT, including null, to BOOK.
 */
package com.solviria.app.data.model.domain.webimport

enum class WebImportType {
    BOOK,
    FONT;

    companion object {
        fun fromValue(value: String?): WebImportType =
            when (value?.uppercase()) {
                FONT.name -> FONT
                else -> BOOK
            }
    }
}
