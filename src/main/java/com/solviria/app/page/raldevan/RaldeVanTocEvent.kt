/*
 * One-time events for the table-of-contents screen. They either open the reader on a cached
 * chapter file at a position in the chapter list, or show a short message.
 */
package com.solviria.app.page.raldevan

import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import java.io.File

sealed interface RaldeVanTocEvent {
    data class OpenNativeReader(
        val bookId: String,
        val chapterFile: File,
        val chapters: List<RaldeVanChapter>,
        val initialChapterIndex: Int,
        val initialContent: RaldeVanChapterContent,
    ) : RaldeVanTocEvent

    data class ShowMessage(
        val message: RaldeVanTransientMessage,
    ) : RaldeVanTocEvent
}
