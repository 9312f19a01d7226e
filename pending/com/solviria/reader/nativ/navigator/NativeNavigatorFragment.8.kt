package com.solviria.reader.nativ.navigator

import android.os.Looper
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.translation.NativeTranslationSnapshot
import app.tts2.TtsHighlightStyle
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.online.OnlineChapterNavigation
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.n_2
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import reading.ReadBook2

class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {

    private var allChapters: List<BookChapter>? = null

    private var currentBook: Book? = null

    private var locatorCodecChapterIndex: Int? = null

    private var onlineChapterNavigation: OnlineChapterNavigation? = null

    private var paginationListener: PaginationListener? = null

    private var pendingCharOffsetJump: Int? = null

    private var pendingTocFragment: String? = null

    @Volatile
    private var translationSnapshot = NativeTranslationSnapshot()

    private val _currentLocator: n_2<Locator>

    private fun openOnlineChapter(
        index: Int,
        position: Int,
        success: () -> Unit
    ) {
        val view = readView ?: return
        // Chapter switching mutates view and ReadBook2 state, so calls from other threads are
        // reposted to the main looper and rerun there with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post { openOnlineChapter(index, position, success) }
            return
        }
        // An index outside the known chapter list, or a null chapter list, opens nothing and never
        // calls success.
        val chapterUrl = allChapters?.getOrNull(index)?.url ?: return

        // 触发跨章前取消旧 relayout
        cancelCurrentChapterRelayout()

        // The navigation object is created once and reused; its callbacks capture this call's
        // view, so later opens keep using the view present at first creation.
        val navigation = onlineChapterNavigation ?: OnlineChapterNavigation(
            chapterScope = lifecycleScope,
            loader = { chapterIndex ->
                withContext(Dispatchers.b()) {
                    loadOnlineChapter(chapterIndex)
                }
            },
            onChapterReady = { chapterIndex, targetPage, chapter ->
                val book = ReadBook2.book
                check(book?.bookUrl == currentBook?.bookUrl)
                val targetChapterUrl = allChapters?.getOrNull(chapterIndex)?.url
                check(targetChapterUrl == chapter.chapter.url)
                val readBookHolder = ReadBook2
                readBookHolder.resetFenviRia()
                readBookHolder.setChapterIndex(chapterIndex)
                readBookHolder.setCurrentChapter(chapter)
                recordChapterPages(chapterIndex, chapter.pageSize)
                val tocCharOffset = pendingTocFragment?.let { chapter.htmlChapter?.tables?.rawAnchors?.get(it) }
                val targetPageIdx = chapter.getPageIndexByCharIndex(tocCharOffset ?: targetPage)
                readBookHolder.setPageIndex(targetPageIdx.coerceAtLeast(0))
                pendingTocFragment = null
                pendingCharOffsetJump = null
                setLocatorCodec(null)
                locatorCodecChapterIndex = null
                view.refresh()
                reapplyTtsUtteranceOnCurrentChapter()
                reapplyTtsTokenOnCurrentChapter()
                view.redrawPages()
                view.refresh(resetOffset = false)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                preloadForPaginationMode(chapterIndex)
            },
            onStateChanged = { state ->
                paginationListener?.onOnlineChapterNavigationState(state)
            },
            onFailed = { throwable ->
                Log.e("NativeBoot", "online chapter navigation failed", throwable)
            }
        ).also { onlineChapterNavigation = it }
        navigation.open(index, position, initialChapterUrl = chapterUrl, onReady = success)
    }

    private var readView: ReadView? = null

    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}
        fun onPageLoaded() {}
        fun onTableOfContentsChanged() {}
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}
    }

    /**
     * Staying in the loaded chapter only moves the character position and refreshes content; any
     * other index reopens through openChapterAt.
     */
    private fun openResolvedPosition(chapterIndex: Int, chapterPos: Int) {
        val holder = ReadBook2
        val currentChapter = holder.currentChapter
        val shouldCurrentChapter = chapterIndex == holder.currentChapterIndex
        if (shouldCurrentChapter && currentChapter != null) {
            holder.setCharPos(chapterPos.coerceAtLeast(0))
            // An explicit position overrides a pending "land on last page" request from backward
            // paging.
            currentChapter.pendingLandAtLastPage = false
            holder.chapterRef?.refreshContent()
            return
        }
        holder.openChapterAt(chapterIndex, chapterPos)
    }

    private fun pageMatchesTranslationAnchor(
        page: TextPage,
        anchor: TranslationPageAnchor
    ): Boolean {
        return page.lines.any { line ->
            val start = line.displayParagraphOffset
            // Lines with zero characters still get a one-character span, so an anchor at their
            // start offset can match.
            val end = start + line.charSize.coerceAtLeast(1)
            line.sourceParagraphIdx == anchor.sourceParagraphIndex &&
                line.isTranslation == anchor.isTranslation &&
                !line.isTranslationIndicatorLine &&
                anchor.paragraphOffset >= start &&
                anchor.paragraphOffset < end
        }
    }

    private fun paintHighlightOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
        // Empty or negative lengths paint nothing.
        if (length <= 0) return
        val end = chapterPos + length
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                if (line.isTranslation) return@forEach
                // Source positions are preferred when set so highlights stay on the original text
                // when translation lines reshape the layout; -1 and 0 fall back to the display
                // values.
                val lineStart = line.sourceChapterPosition
                    .takeIf { it >= 0 }
                    ?: line.chapterPosition
                val lineLen = line.sourceCharSize.takeIf { it > 0 }
                    ?: line.charSize
                val lineEnd = lineStart + lineLen
                // Only lines overlapping the half-open range [chapterPos, end) are scanned column
                // by column.
                if (lineEnd > chapterPos && lineStart < end) {
                    var columnIndex = 0
                    line.columns.forEach { column ->
                        if (column is TextColumn && columnIndex >= line.indentSize) {
                            val columnChapterPos =
                                resolveTextColumnChapterPosition(line, columnIndex)
                            if (columnChapterPos >= chapterPos && columnChapterPos < end) {
                                column.highlightTint = tint
                                column.highlightNote = isNote
                                column.highlightDecorationId = decorationId
                                if (!column.isHighlightDecoration) {
                                    column.isHighlightDecoration = true
                                } else {
                                    // Flipping the flag off and back on forces a change even when
                                    // the column was already a highlight decoration, so a repaint
                                    // with a new tint or id registers as a change.
                                    column.isHighlightDecoration = false
                                    column.isHighlightDecoration = true
                                }
                            }
                        }
                        columnIndex++
                    }
                }
            }
        }
    }

    private fun paintSourceHighlightOnChapter(
        tc: TextChapter,
        content: String,
        locator: Locator,
        text: String,
        codec: NativeLocatorCodec,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
        // A range that cannot be resolved against this chapter, for example from another chapter
        // index, paints nothing.
        val range = resolveHighlightPaintRange(
            content = content,
            locator = locator,
            highlightText = text,
            expectedChapterIndex = tc.position,
            codec = codec
        ) ?: return
        paintHighlightOnChapter(
            tc = tc,
            chapterPos = range.start,
            length = range.endExclusive - range.start,
            tint = tint,
            isNote = isNote,
            decorationId = decorationId
        )
    }

    private fun paintTranslationCoverageOnChapter(
        tc: TextChapter,
        anchor: TranslationHighlightCoverageAnchor,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
        val snapshot = translationSnapshot
        // Translation coverage is only painted while translation is enabled in the current
        // snapshot.
        if (!snapshot.isEnabled) return
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                if (!line.isTranslation) return@forEach
                // Paragraph bounds are half-open: endParagraphIndex itself is excluded here,
                // unlike the inclusive check in paintTranslationHighlightOnChapter.
                if (line.sourceParagraphIdx < anchor.startParagraphIndex ||
                    line.sourceParagraphIdx >= anchor.endParagraphIndex
                ) {
                    return@forEach
                }
                line.columns.forEachIndexed { columnIndex, column ->
                    val textColumn = column as? TextColumn ?: return@forEachIndexed
                    if (columnIndex < line.indentSize) return@forEachIndexed
                    textColumn.highlightTint = tint
                    textColumn.highlightNote = isNote
                    textColumn.highlightDecorationId = decorationId
                    if (!textColumn.isHighlightDecoration) {
                        textColumn.isHighlightDecoration = true
                    } else {
                        textColumn.isHighlightDecoration = false
                        textColumn.isHighlightDecoration = true
                    }
                }
            }
        }
    }

    private fun paintTranslationHighlightOnChapter(
        tc: TextChapter,
        anchor: TranslationDecorationAnchor,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                val sourceParagraphIndex = line.sourceParagraphIdx
                if (!line.isTranslation ||
                    sourceParagraphIndex > anchor.endParagraphIndex ||
                    sourceParagraphIndex < anchor.startParagraphIndex
                ) {
                    return@forEach
                }
                // The cursor walks display offsets within the paragraph, advancing by each text
                // column's char length, so columns get their [start, end) span in the translated
                // text.
                var cursor = line.displayParagraphOffset
                line.columns.forEachIndexed { columnIndex, column ->
                    val textColumn = column as? TextColumn ?: return@forEachIndexed
                    if (columnIndex < line.indentSize) return@forEachIndexed
                    val columnStart = cursor
                    val columnEnd = columnStart + textColumn.charData.length
                    cursor = columnEnd
                    // Offsets clip only the first and last paragraphs; middle paragraphs are
                    // painted whole. For anchor 2:5 to 4:3, paragraph 3 covers everything and
                    // paragraph 4 stops before offset 3.
                    val startOffset = if (sourceParagraphIndex == anchor.startParagraphIndex) {
                        anchor.startOffset
                    } else {
                        0
                    }
                    val endOffsetExclusive =
                        if (sourceParagraphIndex == anchor.endParagraphIndex) {
                            anchor.endOffsetExclusive
                        } else {
                            Int.MAX_VALUE
                        }
                    // Columns fully outside the clipped range are skipped; a partly covered column
                    // is painted whole.
                    if (columnEnd <= startOffset || columnStart >= endOffsetExclusive) {
                        return@forEachIndexed
                    }
                    textColumn.highlightTint = tint
                    textColumn.highlightNote = isNote
                    textColumn.highlightDecorationId = decorationId
                    if (!textColumn.isHighlightDecoration) {
                        textColumn.isHighlightDecoration = true
                    } else {
                        textColumn.isHighlightDecoration = false
                        textColumn.isHighlightDecoration = true
                    }
                }
            }
        }
    }

    private fun paintTtsTokenOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        displayStyle: TtsHighlightStyle
    ) {
        if (length <= 0) return
        val end = chapterPos + length
        tc.pagesSnapshot().forEach { page ->
            var pageChanged = false
            page.lines.forEach { line ->
                if (line.isTranslation) return@forEach
                val lineStart = line.sourceChapterPosition
                    .takeIf { it >= 0 }
                    ?: line.chapterPosition
                val lineLen = line.sourceCharSize.takeIf { it > 0 }
                    ?: line.charSize
                val lineEnd = lineStart + lineLen
                // Lines entirely before chapterPos or at or after end are skipped before column
                // mapping.
                if (lineEnd <= chapterPos || lineStart >= end) return@forEach
                val selected = TtsColumnRangeMapper.matchingColumns(line, chapterPos, end)
                selected.forEach { column ->
                    column.ttsDisplayStyle = displayStyle
                    column.ttsTokenTint = tint
                    column.isTtsToken = true
                    pageChanged = true
                }
            }
            // Pages are only invalidated when at least one column changed, avoiding redraws of
            // untouched pages.
            if (pageChanged) {
                page.invalidateAll()
            }
        }
    }

    private fun paintTtsUtteranceOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        displayStyle: TtsHighlightStyle
    ) {
        if (length <= 0) return
        val end = chapterPos + length
        tc.pagesSnapshot().forEach { page ->
            var pageChanged = false
            page.lines.forEach { line ->
                if (line.isTranslation) return@forEach
                val lineStart = line.sourceChapterPosition
                    .takeIf { it >= 0 }
                    ?: line.chapterPosition
                val lineLen = line.sourceCharSize.takeIf { it > 0 }
                    ?: line.charSize
                val lineEnd = lineStart + lineLen
                if (lineEnd <= chapterPos || lineStart >= end) return@forEach
                val selected = TtsColumnRangeMapper.matchingColumns(line, chapterPos, end)
                selected.forEach { column ->
                    column.ttsDisplayStyle = displayStyle
                    column.ttsUtteranceTint = tint
                    column.isTtsUtterance = true
                    pageChanged = true
                }
            }
            if (pageChanged) {
                page.invalidateAll()
            }
        }
    }

    private suspend fun persistReadRecord() {
        // Saving the read record runs off the main thread.
        withContext(Dispatchers.b()) {
            ReadBook2.saveReadRecord()
        }
    }

}
