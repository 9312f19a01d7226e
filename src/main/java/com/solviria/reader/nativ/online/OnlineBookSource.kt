/*
 * Exposes a source's chapter list and, for each chapter index, its text or content, either of
 * which may be null.
 */
package com.solviria.reader.nativ.online

interface OnlineBookSource {
    val chapterList: ChapterList

    /** The source's chapter catalogue ([chapterList]). */
    val catalog: ChapterList get() = chapterList

    fun getChapterText(chapterIndex: Int): String?

    fun getChapterContent(chapterIndex: Int): NativeOnlineChapterContent?
}
