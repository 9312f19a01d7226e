package com.solviria.reader.nativ.legado.data.entities

import java.nio.charset.Charset

/**
 * A book as the reading engine sees it: where it comes from ([bookUrl], [origin]), how its text
 * is decoded ([charset]) and where the reader stands in it.
 */
data class Book(
    var bookUrl: String = "",
    var name: String = "",
    var author: String = "",
    var origin: String = LOCAL_ORIGIN,
    var charset: String? = null,
    var totalChapterNum: Int = 0,
    var durChapterIndex: Int = 0,
    var durChapterPos: Int = 0,
    var durChapterTitle: String? = null,
    var wordCount: String? = null,
    var tocUrl: String = "",
    /** Kind bits of the book (64 = image book); 0 when none is set. */
    var type: Int = 0,
) {
    /** The charset the text is stored in; UTF-8 when none was detected or the name is unknown. */
    fun fileCharset(): Charset =
        charset?.let { name -> runCatching { Charset.forName(name) }.getOrNull() } ?: Charsets.UTF_8

    companion object {
        const val LOCAL_ORIGIN = "loc_book"
    }
}
