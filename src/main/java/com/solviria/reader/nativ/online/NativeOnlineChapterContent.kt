/*
 * Pairs a chapter's plain text with its parsed HTML form, which may be absent.
 */
package com.solviria.reader.nativ.online

data class NativeOnlineChapterContent(
    val textContent: String,
    val htmlChapter: HtmlChapter? = null,
)
