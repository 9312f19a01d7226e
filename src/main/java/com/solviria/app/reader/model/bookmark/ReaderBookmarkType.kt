/*
 * Lists the three book formats and pairs each with a lowercase string code.
 */
package com.solviria.app.reader.model.bookmark

enum class ReaderBookmarkType(val value: String) {
    EPUB("epub"),
    TXT("txt"),
    PDF("pdf");

    companion object {
        fun fromValue(value: String): ReaderBookmarkType {
            // Matching ignores case, so "PDF" gives PDF, and any unmatched string, such as "mobi",
            // falls back to EPUB.
            return values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: EPUB
        }
    }
}
