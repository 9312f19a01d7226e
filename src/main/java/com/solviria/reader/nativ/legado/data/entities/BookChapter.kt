package com.solviria.reader.nativ.legado.data.entities

/**
 * One chapter of a [Book]: its place in the table of contents ([index], [title], [url]) and, for
 * a local text file, the range [start]..[end] it covers in the file.
 */
data class BookChapter(
    var url: String = "",
    var title: String = "",
    var bookUrl: String = "",
    var index: Int = 0,
    var isVolume: Boolean = false,
    var wordCount: String? = null,
    var start: Long? = null,
    var end: Long? = null,
    var startFragmentId: String? = null,
    var endFragmentId: String? = null,
    var variable: String? = null,
    /** Text before the chapter title in the file (kept as the chapter's first paragraph). */
    var beforeTitleContent: String = "",
    /** True when the chapter was cut by length because no title rule matched. */
    var isGeneratedWithoutPattern: Boolean = false,
)
