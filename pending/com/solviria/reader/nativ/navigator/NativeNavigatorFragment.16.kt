package com.solviria.reader.nativ.navigator

import android.os.Bundle
import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.TtsLineViewport
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import fo.AnchorTable
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph
import kotlinx.coroutines.flow.MutableStateFlow
import app.reader.engine.ReaderEngineState
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import rn.ReaderConfig
import tn.ReadBook2
import wn.FlingPageDelegate
import app.href.HrefIndex
import java.util.concurrent.ConcurrentHashMap

class NativeNavigatorFragment : NavigatorFragment, h_2, a_2 {

    internal var allChapters: List<BookChapter>? = null
    private var bookFilePath: String? = null
    internal var initialLocator: Locator? = null

    @Volatile
    internal var initialRestoreCompleted: Boolean = false
    internal var isTxtBook: Boolean = false
    private var lastRestorableLocator: Locator? = null
    private var lastVisibleState: Boolean? = null
    private var onlineChapterSource: OnlineBookSource? = null
    private var paginationListener: PaginationListener? = null
    internal var pendingCharOffsetJump: Int? = null
    internal var pendingTocFragment: String? = null
    internal var readView: ReadView? = null
    internal val _currentLocator: MutableStateFlow<Locator>
    internal var tocChapterIndexByHref: Map<String, Int>
    internal var hiddenEmptyChapterIndices: Set<Int>

    fun goToHref(href: String, animated: Boolean): Boolean {
        val controller = ReaderEngineState
        val book = ReadBook2.book ?: return false

        val (targetBaseHref, targetFragment) = splitCatalogHref(href)

        // The lookup uses the full href, fragment included, so a table of contents entry with an
        // anchor maps straight to its chapter.
        val targetHrefIndex = tocChapterIndexByHref[href]
        if (targetFragment.isNotEmpty()) {
            // When the href is a known entry, only the fragment is passed, and the anchor is
            // resolved relative to that chapter; otherwise the base href is kept so the table can
            // locate the file.
            val fragmentId = if (targetHrefIndex != null) {
                "#$targetFragment"
            } else {
                "$targetBaseHref#$targetFragment"
            }
            val table = controller.anchorTable
            val resolved = table?.resolveAnchor(targetHrefIndex ?: ReadBook2.chapterIndex, fragmentId, LinkType.Internal)
                as? AnchorTable.Result.Resolved
            if (resolved != null) {
                // Within the current chapter, the move is a page jump computed from the character
                // index. Another chapter needs a reload, so the offset is parked in
                // pendingCharOffsetJump until it is laid out.
                if (resolved.chapterIndex == ReadBook2.chapterIndex) {
                    val tc = ReadBook2.currentChapter
                    ReadBook2.jumpToPage(tc?.getPageIndexByCharIndex(resolved.charIndex) ?: 0)
                } else {
                    pendingCharOffsetJump = resolved.charIndex
                    ReadBook2.jumpTo(resolved.chapterIndex, resolved.charIndex)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        // This falls back to the repository when the chapter list was never set; an empty list
        // from either source means navigation cannot succeed.
        val chapters = allChapters ?: run {
            val bookChapterRepository = controller.bookChapterRepository
            val book = ReadBook2.book
            if (book == null) {
                emptyList()
            } else {
                val count = bookChapterRepository.getChapterCount(book.bookUrl)
                if (count <= 0) emptyList() else bookChapterRepository.getChapters(book.bookUrl, 0, count)
            }
        }
        if (chapters.isEmpty()) {
            return false
        }
        val txtTarget = targetFragment.startsWith("readium-txt-chapter-")
        // Reuse the cached href index only while it still matches the chapter list.
        val nativeChapterHrefIndex =
            nativeChapterHrefIndex
                ?.takeIf { it.size == chapters.size }
                ?: HrefIndex.fromHrefs(chapters.map { it.url })
        // A value of -1 marks "not found" and makes getOrNull return null below.
        val targetListIndex = when {
            txtTarget -> txtCatalogTargetListIndex(targetFragment, chapters.map { it.index }) ?: -1
            targetHrefIndex != null -> targetHrefIndex
            else -> nativeChapterHrefIndex.firstIndexOf(targetBaseHref) ?: -1
        }
        val targetChapter = chapters.getOrNull(targetListIndex)
        if (targetListIndex >= 0 && targetChapter != null) {
            // A chapter whose start equals its end has no content, so the jump goes to the
            // following chapter instead; the last chapter falls through and is opened anyway.
            if (targetChapter.start != null && targetChapter.end != null && targetChapter.start == targetChapter.end) {
                val nextIndex = targetListIndex + 1
                if (nextIndex < chapters.size) {
                    ReadBook2.jumpTo(nextIndex, 0)
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                    return true
                }
            }
            // The fragment is kept so it can be applied after the target chapter loads; an empty
            // fragment clears any stale one.
            pendingTocFragment = targetFragment.takeIf { it.isNotEmpty() }
            ReadBook2.jumpTo(targetListIndex, 0)
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }

        // A failure is reported only for online sources, so the host can react to a chapter that
        // was not found.
        if (onlineChapterSource != null) {
            paginationListener?.onOnlineChapterNavigationState(
                OnlineChapterNavigationState(
                    chapterId = targetBaseHref,
                    status = OnlineChapterNavigationState.Status.FAILED
                )
            )
        }

        return false
    }

    fun goToNextChapter(animated: Boolean): Boolean {
        val changed = ReadBook2.nextChapter(jumpToPage = true)
        if (!changed) {
            return false
        }
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    fun goToPreviousChapter(animated: Boolean, toLast: Boolean): Boolean {
        // The move is refused unless the engine's previous chapter is the nearest chapter that is
        // not hidden as empty, so hidden chapters are never landed on.
        val previousVisibleIndex =
            previousVisibleChapterIndex(
                position = ReadBook2.chapterIndex,
                chapterSize = ReadBook2.pageCount,
                hiddenIndices = hiddenEmptyChapterIndices,
            ) ?: return false
        val previousChapter = ReadBook2.previousChapter
        if (previousChapter == null || previousChapter.position != previousVisibleIndex) {
            return false
        }
        val changed = ReadBook2.previousChapter(upLastPage = true, toLast = toLast)
        if (!changed) {
            return false
        }
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    fun goToTotalProgression(progression: Double): Boolean {
        val pageCount = ReadBook2.pageCount
        if (pageCount <= 0) {
            return false
        }
        val clamped = progression.coerceIn(0.0, 1.0)
        // Progression is clamped, and 1.0 maps to the last page rather than one past it; for
        // example, 0.5 of 7 pages is page 3.
        val targetPage = (clamped * pageCount).toInt().coerceIn(0, pageCount - 1)
        ReadBook2.jumpTo(targetPage, 0)
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()

    @Volatile
    internal var translationSnapshot = NativeTranslationSnapshot()

    internal var nativeChapterHrefIndex: HrefIndex? = null

    /** Builds the text of a translation highlight from the source and/or translated paragraphs it covers. */
    fun highlightTextForLocator(locator: Locator): Locator.Text? {
        val position = org.readium.r2.shared.publication.j_2.a(locator.f()) ?: return null
        val chapter = highlightDecorationCachedChapters().firstOrNull { it.position == position.a() } ?: return null
        val paragraphs = translationParagraphsByChapter[position.a()]
            ?.sortedBy { it.startOffset }
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val content = chapter.content
        val decorationAnchor = translationDecorationAnchor(locator)
        val coverageAnchor = translationHighlightCoverageAnchor(locator)
        if (decorationAnchor == null && coverageAnchor == null) {
            return null
        }
        if (decorationAnchor != null && !isTranslationDecorationVisible(decorationAnchor)) {
            return null
        }
        val includeSource = coverageAnchor != null &&
            coverageAnchor.mode != NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY
        val sourceStart = coverageAnchor?.sourceStartOffset ?: position.c()
        val sourceEnd = coverageAnchor?.sourceEndOffsetExclusive ?: position.b()
        // Source text is required only when the coverage mode asks for it; a missing, negative,
        // empty or out-of-bounds source range aborts the whole highlight rather than returning
        // partial text.
        if (includeSource && (sourceEnd == null || sourceStart < 0 || sourceEnd <= sourceStart || sourceEnd > content.length)) {
            return null
        }
        val parts = ArrayList<String>()
        paragraphs.forEachIndexed { index, paragraph ->
            if (includeSource && sourceEnd != null) {
                // Each paragraph's source slice runs up to the next paragraph's start, or to the
                // end of the chapter for the last one, so the paragraphs must be sorted by start
                // offset first.
                val nextStart = paragraphs.getOrNull(index + 1)?.startOffset ?: content.length
                // Clipping to the covered range, e.g. range [120,300) with paragraphs starting at
                // 100 and 250, yields slices [120,250) and [250,300).
                val start = maxOf(sourceStart, paragraph.startOffset)
                val end = minOf(sourceEnd, nextStart)
                if (start < end) {
                    parts.add(content.substring(start, end).trim('\r', '\n'))
                }
            }
            if (decorationAnchor != null) {
                val paragraphIndex = paragraph.paragraphIndex
                if (decorationAnchor.startParagraphIndex <= paragraphIndex && paragraphIndex <= decorationAnchor.endParagraphIndex) {
                    // Any paragraph inside the decoration range that has no state or no translated
                    // text yet makes the whole result null, not just that paragraph.
                    val state = translationSnapshot.paragraphState(position.a(), paragraph.paragraphIndex) ?: return null
                    val translated = state.translatedText ?: return null
                    // Only the first and last paragraphs of the decoration are cut by the anchor
                    // offsets; the paragraphs between them contribute their full translated text.
                    val startOffset = if (paragraph.paragraphIndex == decorationAnchor.startParagraphIndex) {
                        decorationAnchor.startOffset
                    } else {
                        0
                    }
                    val endOffsetExclusive = if (paragraph.paragraphIndex == decorationAnchor.endParagraphIndex) {
                        decorationAnchor.endOffsetExclusive
                    } else {
                        translated.length
                    }
                    // The offsets index into the translated text, not the source, so they are
                    // checked against its length before substring can throw.
                    if (startOffset < 0 || endOffsetExclusive < startOffset || endOffsetExclusive > translated.length) {
                        return null
                    }
                    if (startOffset < endOffsetExclusive) {
                        parts.add(translated.substring(startOffset, endOffsetExclusive))
                    }
                }
            } else if (coverageAnchor != null &&
                coverageAnchor.mode != NativeTranslationHighlightCoverageMode.SOURCE_ONLY
            ) {
                val paragraphIndex = paragraph.paragraphIndex
                // The end paragraph index is exclusive here, unlike the inclusive bound used for
                // decoration anchors above.
                if (coverageAnchor.startParagraphIndex <= paragraphIndex && paragraphIndex < coverageAnchor.endParagraphIndex) {
                    val state = translationSnapshot.paragraphState(position.a(), paragraph.paragraphIndex) ?: return null
                    val translated = state.translatedText ?: return null
                    parts.add(translated)
                }
            }
        }
        // Empty parts are dropped before joining, and a result with no text at all returns null
        // instead of an empty Locator.Text.
        val text = parts.filter { it.isNotEmpty() }.joinToString("\n").takeIf { it.isNotEmpty() } ?: return null
        return Locator.Text(null, text)
    }

    fun isInitialRestoreComplete(): Boolean = initialRestoreCompleted

    override suspend fun isLocatorVisible(locator: Locator): Boolean {
        // locator 与当前 position 基本一致（同章内）用快速路径
        val current = _currentLocator.value
        val tc = ReadBook2.currentChapter
        // This quick rejection applies when the locator neither matches the current one nor falls
        // in the loaded chapter.
        val isNearby = locator.e() == current.e() ||
            (tc != null && isLocatorInCurrentChapter(locator, tc))
        if (!isNearby) return false

        if (isTxtBook) {
            // The TXT position comes from the locator or, failing that, from a 1-based value
            // converted to 0-based; negative results are discarded.
            val txtPosition = org.readium.r2.shared.publication.j_2.a(locator.f())?.a()
                ?: (locator.f().f()?.minus(1)?.takeIf { it >= 0 })
            if (txtPosition != null && txtPosition != ReadBook2.chapterIndex) {
                return false
            }
        }

        // With no chapter loaded, or no page or position data below, the answer errs toward
        // visible.
        if (tc == null) return true

        // 精准判断：用 charOffset 定位目标所在页，判断目标是否在可视区域内
        val chapterSize = tc.pageSize
        if (chapterSize <= 0) return true
        val chapterPos = resolveLocatorChapterPosition(
            chapterContent = tc.content,
            directCharOffset = (locator.f().e()["charOffsetInChapter"] as? Number)?.toInt(),
            exact = locator.h().d(),
            prefix = locator.h().e(),
            suffix = locator.h().c(),
            chapterOffset = locator.f().g(),
        )
        if (chapterPos < 0) return true

        val zoom1Page: Int
        val pageStart: Int
        val pageEnd: Int
        run {
            // The page index is clamped because the engine's index can briefly exceed the current
            // chapter's page list.
            zoom1Page = ReadBook2.pageIndex.coerceIn(0, tc.pages.size - 1)
            val page = tc.pages[zoom1Page]
            val sourceRange = sourceRangeOfPage(page)
            // The source range of the page is preferred; otherwise the range falls back to
            // chapterPosition plus charSize, as a half-open interval.
            pageStart = sourceRange?.first ?: page.chapterPosition
            pageEnd = sourceRange?.second ?: (page.chapterPosition + page.charSize)
        }

        val targetPage = tc.getPageIndexByCharIndex(chapterPos)
        val page2 = readView
        val delegate = page2?.pageDelegate
        val cur = page2?.curPage
        val contentView = cur?.contentTextView
        // Line-level visibility is checked only for the fling page delegate; other modes use the
        // whole-page range.
        val viewport: TtsLineViewport? =
            if (delegate is FlingPageDelegate && page2 != null && cur != null && contentView != null) {
                contentView.lineViewport(targetPage - zoom1Page, chapterPos)
            } else {
                null
            }
        val inVisible = viewport?.isFullyVisible()
            ?: (pageStart <= chapterPos && chapterPos < pageEnd)

        // This logs only on transitions, to avoid flooding during TTS playback.
        if (inVisible != lastVisibleState) {
            Log.d("TTS_DEBUG", "isLocatorVisible CHANGED: visible=${lastVisibleState}->${inVisible}, chapterPos=$chapterPos, durPageIdx=$zoom1Page, targetPageIdx=$targetPage, viewport=$viewport, pageRange=[$pageStart,$pageEnd), contentLen=${tc.content.length}, text=${locator.h().e()?.take(15)}")
            lastVisibleState = inVisible
        }
        return inVisible
    }

    // Page mode 3 is the scrolling layout.
    fun isScrollMode(): Boolean = ReaderConfig.pageMode == 3

    /**
     * Progress is not persisted until the initial restore finishes, so a default position cannot
     * overwrite the saved one.
     */
    fun mayPersistCurrentProgress(locator: Locator): Boolean =
        initialRestoreCompleted &&
            NativeProgressPersistencePolicy.hasPrecisePosition(isTxtBook, locator.f().e())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Capture reading position before recreation
        initialLocator = savedInstanceState?.getParcelable<Locator>("native_current_locator")
            ?: arguments?.getParcelable("native_initial_locator")
        // Seed the persistence cursor from the open-time locator.
        lastRestorableLocator = initialLocator

        bookFilePath = arguments?.getString("native_book_file_path")

        // The locator flow is seeded so observers see the restored position before any layout.
        if (initialLocator != null) {
            _currentLocator.value = initialLocator!!
        }

        // Startup log
        Log.d("NativeBoot", "NativeNavigatorFragment.onCreate bookFilePath=$bookFilePath initLocator=${initialLocator?.e()} args=${arguments?.keySet()}")
        Log.d("NativeBoot", "restore native locator: saved=${savedInstanceState?.containsKey("native_current_locator") == true}")
    }

    interface PaginationListener {
        fun onPageLoaded() {}
        fun onPageChanged(locator: Locator) {}
        fun onTableOfContentsChanged() {}
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}
    }
}
