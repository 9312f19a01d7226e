/*
 * Points the global ReadBook at the given book and start chapter, installs the fragment's callback
 * and refreshes ChapterProvider's style. It then sizes ChapterProvider from the current page's
 * content view and records that viewport in viewportState under the boot token. Finally it updates
 * the page animation.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import java.util.concurrent.CancellationException

internal suspend fun NativeNavigatorFragment.loadFirstChapterView(
    initialToken: Long,
    book: Book,
    chapters: List<BookChapter>,
    startChapterIndex: Int,
    readView: ReadView,
): Int {
    // The token is checked before any shared ReadBook state is touched, so a stale boot leaves
    // that state unchanged.
    if (!viewportState.isInitialCurrent(initialToken)) {
        throw CancellationException()
    }
    ReadBook.setBook(book)
    ReadBook.chapterSize = chapters.size
    ReadBook.chapterSize = chapters.size
    ReadBook.durChapterIndex = startChapterIndex
    // Reading starts at the beginning of the start chapter.
    ReadBook.durChapterPos = 0
    ReadBook.callBack = readBookCallBack
    Log.d("NativeBoot",
        "initReadBook MAIN: ReadBook.book set chapterSize=${chapters.size} durChapterIndex=$startChapterIndex callBack installed"
    )
    ChapterProvider.upStyle()
    val contentParent = readView.curPage.contentTextView
    // Each dimension falls back to the ReadView when the content view is unmeasured. For example,
    // content 0x0 inside a 1080x2000 ReadView gives 1080x2000.
    val viewportWidth = if (contentParent.width > 0) contentParent.width else readView.width
    val viewportHeight = if (contentParent.height > 0) contentParent.height else readView.height
    ChapterProvider.upViewSize(viewportWidth, viewportHeight)
    viewportState.recordInitialViewport(
        token = initialToken,
        viewport = NativeViewport(width = viewportWidth, height = viewportHeight),
    )
    // Style and view size were both just applied, so the deferred style refresh flag is cleared.
    pendingInitialStyleRefresh = false
    Log.d("NativeBoot",
        "initReadBook MAIN: ChapterProvider.upStyle + upViewSize(content=${viewportWidth}x${viewportHeight} readView=${readView.width}x${readView.height}) done"
    )
    readView.upPageAnim()
    return Log.d("NativeBoot", "initReadBook MAIN: readView.upPageAnim done")
}
