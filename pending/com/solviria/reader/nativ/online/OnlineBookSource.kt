package com.solviria.reader.nativ.online

interface OnlineBookSource {
    val chapterList: ChapterList

    fun getChapterText(chapterIndex: Int): String?

    fun getChapterContent(chapterIndex: Int): NativeOnlineChapterContent?
}
