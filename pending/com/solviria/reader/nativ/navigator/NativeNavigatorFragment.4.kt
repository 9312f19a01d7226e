package com.solviria.reader.nativ.navigator

import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.j_2
import readbook.ReadBook2
import reporting.ErrorReporter
import app.translation.NativeTranslationSnapshot
import util.MathUtils

private var activeSelectionController: NativeSelectionController? = null

class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {
    internal var initialTextChapter: TextChapter? = null
    internal var isTxtBook = false
    private var locatorCodec: NativeLocatorCodec? = null
    internal var locatorCodecChapterIndex: Int? = null
    internal var lookaheadNextChapter: TextChapter? = null
    private var paginationListener: PaginationListener? = null
    internal var readView: ReadView? = null
    private var rootWrapper: FrameLayout? = null
    private var selectionController: NativeSelectionController? = null

    @Volatile
    internal var translationSnapshot = NativeTranslationSnapshot()
    private val selectionAdapter: NativeSelectionAdapter
    internal val _currentLocator: MutableStateFlow<Locator>
    internal val viewportState: NativeViewportState
    internal val currentChapterRelayoutGeneration: AtomicLong

    interface PaginationListener {
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}

        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}

        fun onTableOfContentsChanged() {}
    }

    // Every child node, text or element, counts as one position; an element matches when
    // twice its position equals the step.
    private fun findElementByMixedStep(parent: Element, domStep: Int): Element? {
        var textNodeCount = 0
        var elementCount = 0
        for (node: Node in parent.childNodes()) {
            if (node is TextNode) {
                textNodeCount++
                continue
            }
            if (node is Element) {
                elementCount++
                if ((elementCount + textNodeCount) * 2 == domStep) {
                    // With a, b, c, this returns b for step 4: its combined count is 2.
                    return node
                }
            }
        }
        return null
    }

    internal fun findTranslationAnchorPage(chapter: TextChapter, anchor: TranslationPageAnchor): Int {
        var index = 0
        for (page in chapter.pagesSnapshot()) {
            if (pageMatchesTranslationAnchor(page, anchor)) {
                return index
            }
            index++
        }
        // Returns -1 when no page matches; the find* helpers below follow the same rule.
        return -1
    }

    internal fun findTranslationCoveragePage(chapter: TextChapter, anchor: TranslationHighlightCoverageAnchor): Int {
        var index = 0
        for (page in chapter.pagesSnapshot()) {
            if (page.lines.any { it.isTranslation && it.sourceParagraphIdx == anchor.startParagraphIndex }) {
                return index
            }
            index++
        }
        return -1
    }

    internal fun findTranslationDecorationPage(chapter: TextChapter, anchor: TranslationDecorationAnchor): Int {
        var index = 0
        for (page in chapter.pagesSnapshot()) {
            for (line in page.lines) {
                if (line.isTranslation && line.sourceParagraphIdx == anchor.startParagraphIndex) {
                    val lineStart = line.displayParagraphOffset
                    // An empty line still spans one character, so an anchor at its start offset
                    // can match it.
                    val lineEnd = MathUtils.coerceAtLeast(line.charSize, 1) + lineStart
                    val startOffset = anchor.startOffset
                    // An offset inside [lineStart, lineEnd) matches; an offset exactly at lineEnd
                    // matches only on the paragraph's last line, so a paragraph-end anchor still
                    // finds a page. Example: displayParagraphOffset 10, charSize 5 gives lineEnd
                    // 15, so offsets 10 to 14 match, and 15 only if isParagraphEnd.
                    if (lineStart <= startOffset && startOffset < lineEnd ||
                        anchor.startOffset == lineEnd && line.isParagraphEnd
                    ) {
                        return index
                    }
                }
            }
            index++
        }
        return -1
    }

    /**
     * Only chapters that have pages and hold the locator count; the current chapter is checked
     * first.
     */
    private fun findTtsDecorationChapter(locator: Locator): TextChapter? =
        listOfNotNull(ReadBook2.curTextChapter, ReadBook2.prevTextChapter, ReadBook2.nextTextChapter)
            .firstOrNull { it.pageSize > 0 && isLocatorInCurrentChapter(locator, it) }

    internal fun generationChangedSinceInitialLoad(generation: Long, readingView: ReadView): Boolean =
        generation != currentChapterRelayoutGeneration.get() || readView !== readingView

    internal fun getTextChapterByIndex(chapterIndex: Int): TextChapter? =
        listOfNotNull(ReadBook2.prevTextChapter, ReadBook2.curTextChapter, ReadBook2.nextTextChapter)
            .firstOrNull { it.position == chapterIndex }

    internal fun goToResolvedHighlightPosition(chapterIndex: Int, chapterPos: Int, animated: Boolean) {
        val textChapter = getTextChapterByIndex(chapterIndex)
        // Only the current chapter can be repaged in place. Other chapters try an adjacent page
        // turn first, then fall back to opening the chapter.
        if (chapterIndex == ReadBook2.durChapterIndex && textChapter != null) {
            ReadBook2.setPageIndex(textChapter.getPageIndexByCharIndex(chapterPos))
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return
        }
        if (turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated)) {
            return
        }
        ReadBook2.openChapter(chapterIndex, chapterPos)
    }

    internal fun hasHighlightDecoration(tc: TextChapter): Boolean =
        tc.pagesSnapshot().any { page ->
            page.lines.any { line ->
                line.columns.any { it is TextColumn && it.isHighlightDecoration }
            }
        }

    private fun highlightDecorationCachedChapters(): List<TextChapter> {
        val chapters = ArrayList<TextChapter>()
        for (chapter in listOfNotNull(
            ReadBook2.prevTextChapter,
            ReadBook2.curTextChapter,
            ReadBook2.nextTextChapter,
            lookaheadNextChapter
        )) {
            // The lookahead chapter may be the same object as one of the cached chapters; identity
            // checks keep each chapter only once.
            if (chapters.none { it === chapter }) {
                chapters.add(chapter)
            }
        }
        return chapters
    }

    internal suspend fun initReadBookAndLoadFirstChapter(bookFilePath: String, readView: ReadView) {
        val initializationToken = viewportState.beginInitialization()
        // Cancel any earlier initial layout first, so two layouts never race to fill
        // initialTextChapter.
        initialTextChapter?.cancelLayout()
        initialTextChapter = null
        val relayoutGeneration = currentChapterRelayoutGeneration.get()
        var pendingChapter: TextChapter? = null
        val startedAt = SystemClock.elapsedRealtime()

        fun logOpenStage(stage: String, detail: String? = null) {
            val suffix = detail?.takeUnless { it.isBlank() }?.let { " $it" } ?: ""
            Log.d("NativeBoot", "openStage=$stage elapsedMs=${SystemClock.elapsedRealtime() - startedAt}$suffix")
        }

        Log.d(
            "NativeBoot",
            "initReadBookAndLoadFirstChapter ENTER path=$bookFilePath rvSize=${readView.width}x${readView.height}"
        )
        try {
            withContext(Dispatchers.IO) {
                logOpenStage("start")
                val chapter = ReadBook2.curTextChapter
                pendingChapter = chapter
                // The chapter relayout generation or the ReadView may have changed while this ran;
                // a stale load must not overwrite initialTextChapter.
                if (generationChangedSinceInitialLoad(relayoutGeneration, readView)) {
                    logOpenStage("stale", "token=$initializationToken")
                    return@withContext
                }
                initialTextChapter = chapter
                logOpenStage("loaded", "path=$bookFilePath")
            }
        } catch (e: CancellationException) {
            // The chapter read before cancellation may have a layout running; cancel it before
            // rethrowing so cancellation still propagates.
            pendingChapter?.cancelLayout()
            Log.d("NativeBoot", "initReadBook cancelled path=$bookFilePath")
            throw e
        } catch (e: Throwable) {
            ErrorReporter.report("NativeNavigatorFragment initReadBook failed", e)
            Log.e("NativeBoot", "initReadBook EXCEPTION", e)
            reportInitialOnlineBookOpenFailure()
        }
    }

    internal fun installLocatorCodecForChapter(book: Book, chapterIndex: Int): NativeLocatorCodec? {
        if (isTxtBook) {
            return null
        }
        // The codec is cached per chapter index; a repeated call for the same chapter returns the
        // cached codec, which may be null.
        if (locatorCodecChapterIndex == chapterIndex) {
            return locatorCodec
        }
        // If no codec can be built, the previous codec and its chapter index are left as they
        // were.
        val codec = createLocatorCodecForChapter(book, chapterIndex) ?: return null
        setLocatorCodec(codec)
        locatorCodecChapterIndex = chapterIndex
        return codec
    }

    private fun installSelectionController() {
        val readView = readView
        val rootWrapper = rootWrapper
        // The controller needs both views. If either is missing, the existing controller is
        // released and the file-level active reference is cleared with it.
        if (readView != null && rootWrapper != null) {
            val controller = selectionController
            if (controller == null) {
                val created = NativeSelectionController(rootWrapper, readView, selectionAdapter)
                selectionController = created
                activeSelectionController = created
            } else {
                // A controller that already exists is reused, and only its adapter is refreshed.
                controller.selectionAdapter = selectionAdapter
            }
            return
        }
        selectionController?.release()
        selectionController = null
        activeSelectionController = null
    }

    private fun isLocatorInCurrentChapter(locator: Locator, tc: TextChapter): Boolean {
        val chapterUrl = tc.chapter?.url?.takeIf { it.isNotEmpty() } ?: return false
        val locatorHref = locator.href.toString().takeIf { it.isNotEmpty() } ?: return false
        // A locator whose locations parse through j_2.a is judged only by chapter index; the href
        // checks below are skipped even when they would match.
        val parsed = j_2.a(locator.locations)
        if (parsed != null) {
            return parsed.a() == tc.position
        }
        // The href test accepts equality or containment in either direction, so a relative href
        // and an absolute chapter URL can still match.
        if (locatorHref == chapterUrl || chapterUrl.contains(locatorHref) || locatorHref.contains(chapterUrl)) {
            return true
        }
        // Non-TXT books fall back to comparing the locator position with the chapter position; TXT
        // books take the 1-based conversion below instead.
        if (!isTxtBook && locatorPositionMatchesChapter(locator.locations.position, tc.position)) {
            return true
        }
        if (isTxtBook) {
            // Publication.Position is 1-based; TextChapter.position is 0-based.
            val position = locator.locations.position?.minus(1)?.takeIf { it >= 0 }
            // A known position that names another chapter rejects the locator before the book URL
            // check can accept it.
            if (position != null && position != tc.position) {
                return false
            }
            val bookUrl = ReadBook2.book?.bookUrl
            if (bookUrl != null &&
                (locatorHref == bookUrl || locatorHref.contains(bookUrl) || bookUrl.contains(locatorHref))
            ) {
                return true
            }
            // With no position and no URL match, a TXT locator is still accepted when either of
            // these location values is present.
            if (locator.h().e() != null || locator.locations.g() != null) {
                return true
            }
        }
        return false
    }

    internal fun isTranslationDecorationVisible(anchor: TranslationDecorationAnchor): Boolean {
        if (!translationSnapshot.enabled ||
            !translationSnapshot.targetLanguage.equals(anchor.targetLanguage, ignoreCase = true)
        ) {
            return false
        }
        val startText = translationSnapshot.paragraphState(anchor.chapterIndex, anchor.startParagraphIndex)?.text
            ?: return false
        val endText = translationSnapshot.paragraphState(anchor.chapterIndex, anchor.endParagraphIndex)?.text
            ?: return false
        // The decoration shows only when both end paragraphs still hash to the stored values and
        // the offsets fit the current text, so a stale anchor is hidden after the translation
        // changes.
        return sha256(startText) == anchor.startTextHash &&
            sha256(endText) == anchor.endTextHash &&
            anchor.startOffset <= startText.length &&
            anchor.endOffsetExclusive <= endText.length
    }
}
