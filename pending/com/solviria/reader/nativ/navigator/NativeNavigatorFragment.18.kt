package com.solviria.reader.nativ.navigator

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import anchor.AnchorTable
import book.ReadBook2
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.ChapterTextReader
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import config.ReaderGestureSettings
import config.ReaderStyleConfig
import input.InputListener
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import session.ReaderSession
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph

/**
 * Readium navigator fragment that renders books natively through a [ReadView].
 */
@OptIn(ExperimentalReadiumApi::class)
class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    a_2 {

    /**
     * Footnote link override mode.
     * - AUTO: no override (default)
     * - ALWAYS_POPUP: force popup for ALL links
     * - ALWAYS_JUMP: force page-jump for ALL links
     */
    enum class FootnoteForceMode { AUTO, ALWAYS_POPUP, ALWAYS_JUMP }

    enum class PageAnimation { COVER, SLIDE, SIMULATION, SCROLL, NO_ANIM }

    var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO

    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}
        fun onPageLoaded() {}
        fun onTableOfContentsChanged() {}
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}
    }

    var listener: Listener? = null
    var paginationListener: PaginationListener? = null
    var onMenuToggleRequested: (() -> Unit)? = null
    var onPrepareInitialTranslationChapter: (suspend (List<TranslationParagraph>, NativeTranslationSnapshot) -> NativeTranslationSnapshot?)? = null
    var onTranslationLayoutSnapshot: (suspend () -> NativeTranslationSnapshot?)? = null
    var onTranslationViewportSettled: (() -> Unit)? = null
    var onTranslationRetryRequested: ((String) -> Unit)? = null
    var menuExpandedProvider: (() -> Boolean)? = null
    var selectionMenuVisibleProvider: (() -> Boolean)? = null
    var onUserVerticalScroll: (() -> Unit)? = null

    /** Invoked when the user's touch state on the reading surface changes. */
    var onUserTouchStateChanged: ((Boolean) -> Unit)? = null

    internal var onlineChapterSource: OnlineBookSource? = null

    private var bookFilePath: String? = null
    private var currentBook: Book? = null
    private var allChapters: List<BookChapter>? = null
    private var isTxtBook = false

    var locatorCodec: NativeLocatorCodec? = null
        set(value) {
            field = value
            selectionAdapter.setCodec(value)
        }

    private val stablePageCountController = StablePageCountController()

    private var readView: ReadView? = null
    /** TOC href → reading order index mapping. */
    private var tocChapterIndexByHref: Map<String, Int> = emptyMap()
    private var hiddenEmptyChapterIndices: Set<Int> = emptySet()

    private var lookaheadIndex = -1
    private var lookaheadLoadingIndex = -1
    private var adjacentNextLoadingIndex = -1

    private var lastHorizontalPageAnim = 0  // default=COVER(0)
    @Volatile
    private var initialContentChapter: TextChapter? = null

    private var initialContentLoadJob: Job? = null

    @Volatile
    private var initialRestoreCompleted = false

    private var oneHandedModeSupported = false
    private var clickToPageSupported = false
    private val _overflow = MutableStateFlow(currentOverflow())
    private val selectionAdapter = NativeSelectionAdapter()
    private val inputListeners = mutableListOf<InputListener>()
    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()
    private val translationChapterSources = ConcurrentHashMap<Int, TranslationChapterSource>()
    private val preparedTranslationLanguagesByChapter = ConcurrentHashMap<Int, Pair<String, String>>()

    /**
     * Discards every chapter-level cache and layout before reloading, so the reload starts from
     * chapter position 0 instead of reusing text laid out with the old book state. Returns without
     * effect until both a file path and a ReadView are set.
     */
    fun reloadBook() {
        val bookFilePath = bookFilePath ?: return
        val readView = readView ?: return
        clearTranslationChapterCache()
        // Cancels the pending first-chapter load before launching a new one; otherwise two loads
        // could race to populate ReadBook2.
        initialContentLoadJob?.cancel()
        initialContentChapter?.cancelLayout()
        initialContentChapter = null
        // Cleared so the new load performs the initial restore again rather than treating the book
        // as already positioned.
        initialRestoreCompleted = false
        cancelCurrentChapterRelayout()
        ReadBook2.curTextChapter?.cancelLayout()
        ReadBook2.prevTextChapter?.cancelLayout()
        ReadBook2.nextTextChapter?.cancelLayout()
        ReadBook2.clearTextChapters()
        ReadBook2.durChapterPos = 0
        lookaheadLoadingIndex = -1
        adjacentNextLoadingIndex = -1
        ChapterTextReader.clearCache()
        initialContentLoadJob = lifecycleScope.launch {
            initReadBookAndLoadFirstChapter(bookFilePath, readView)
        }
    }

    override fun removeInputListener(listener: InputListener) {
        inputListeners.remove(listener)
    }

    fun resolveTocHref(href: String): Pair<Int, Int>? {
        var anchorHref = href
        val chapterIndex = tocChapterIndexByHref[href]
        // A TOC href that maps to a known chapter is reduced to its fragment, so the anchor is
        // resolved inside that chapter; otherwise the full href is resolved against the current
        // chapter.
        if (chapterIndex != null) {
            anchorHref = "#" + splitCatalogHref(href).second
        }
        val resolution = ReaderSession.anchorTable?.resolve(
            chapterIndex ?: ReadBook2.durChapterIndex,
            anchorHref,
            LinkType.Internal
        )
        val located = resolution as? AnchorTable.Resolution.Located
        // Yields null unless the anchor table exists and reports a located position, as
        // (chapterIndex, position).
        return located?.let { it.chapterIndex to it.position }
    }

    /** Chapter indices whose translation data must be kept in the caches. */
    fun retainedTranslationChapterIndices(): Set<Int> = buildSet {
        // The set always holds the current chapter index, plus any loaded prev/cur/next chapters,
        // the nearest visible neighbours that skip hidden empty chapters, and any active lookahead
        // indices.
        val currentIndex = ReadBook2.durChapterIndex
        add(currentIndex)
        ReadBook2.prevTextChapter?.let { add(it.position) }
        ReadBook2.curTextChapter?.let { add(it.position) }
        ReadBook2.nextTextChapter?.let { add(it.position) }
        allChapters?.let { chapters ->
            previousVisibleChapterIndex(currentIndex, chapters.size, hiddenEmptyChapterIndices)?.let { add(it) }
            nextVisibleChapterIndex(currentIndex, chapters.size, hiddenEmptyChapterIndices)?.let { add(it) }
        }
        // A value of -1 means no lookahead, so negative indices are never retained.
        lookaheadIndex.takeIf { it >= 0 }?.let { add(it) }
        lookaheadLoadingIndex.takeIf { it >= 0 }?.let { add(it) }
    }

    fun setClickToPageSupported(enabled: Boolean) {
        // The global gesture setting is written on every call, but the overflow state is only
        // republished when the local flag actually changes.
        ReaderGestureSettings.setClickToPage(enabled)
        if (clickToPageSupported == enabled) return
        clickToPageSupported = enabled
        _overflow.value = currentOverflow()
    }

    fun setOneHandedModeSupported(enabled: Boolean) {
        ReaderGestureSettings.setOneHandedMode(enabled)
        if (oneHandedModeSupported == enabled) return
        oneHandedModeSupported = enabled
        _overflow.value = currentOverflow()
    }

    fun setColorTheme(textColor: Int, linkColor: Int, bgColor: Int) {
        applyReadingBackground(textColor, linkColor, bgColor, ColorDrawable(bgColor))
    }

    fun setFirstLineIndentEnabled(enabled: Boolean) {
        if (ReaderStyleConfig.firstLineIndent == enabled) return
        ReaderStyleConfig.firstLineIndent = enabled
        applyStyleAndRefresh()
    }

    fun setFont(fontPath: String?) {
        // A null font path is stored as an empty string, so clearing the font compares equal to an
        // already-cleared config and skips the refresh.
        val path = fontPath ?: ""
        if (ReaderStyleConfig.fontPath == path) return
        ReaderStyleConfig.fontPath = path
        applyStyleAndRefresh()
    }

    fun setFontSize(sp: Int) {
        // Non-positive sizes are ignored and leave the current size unchanged.
        if (sp > 0 && ReaderStyleConfig.textSize != sp) {
            ReaderStyleConfig.textSize = sp
            applyStyleAndRefresh()
        }
    }

    fun setLetterSpacing(px: Float) {
        if (ReaderStyleConfig.letterSpacing == px) return
        ReaderStyleConfig.letterSpacing = px
        applyStyleAndRefresh()
    }

    /**
     * The value is stored as is; for example 15 would stand for 1.5 dp of extra line spacing.
     */
    fun setLineSpacing(extraDpTimesTen: Int) {
        if (ReaderStyleConfig.lineSpacingExtra == extraDpTimesTen) return
        ReaderStyleConfig.lineSpacingExtra = extraDpTimesTen
        applyStyleAndRefresh()
    }

    fun setPageAnimation(mode: PageAnimation) {
        // Page animations are stored as numeric ids in the style config
        ReaderStyleConfig.pageAnim = when (mode) {
            PageAnimation.COVER -> 0
            PageAnimation.SLIDE -> 1
            PageAnimation.SIMULATION -> 2
            PageAnimation.SCROLL -> 3
            PageAnimation.NO_ANIM -> 4
        }
        // Unlike the style setters, this always republishes overflow and refreshes content, even
        // when the mode is unchanged.
        _overflow.value = currentOverflow()
        ReadBook2.callBack?.upContent()
    }

    fun setPageAnimation(mode: String) {
        // Matching is case-insensitive, and "none", "noanim" and "no_anim" all select NO_ANIM. An
        // unrecognised string leaves the animation unchanged.
        val animation = when (mode.lowercase(Locale.ROOT)) {
            "simulation" -> PageAnimation.SIMULATION
            "noanim" -> PageAnimation.NO_ANIM
            "scroll" -> PageAnimation.SCROLL
            "none" -> PageAnimation.NO_ANIM
            "cover" -> PageAnimation.COVER
            "slide" -> PageAnimation.SLIDE
            "no_anim" -> PageAnimation.NO_ANIM
            else -> return
        }
        setPageAnimation(animation)
    }

    fun setPageMargin(dp: Int) {
        // Both horizontal margins are set to the same value; the call returns early only when both
        // already equal it.
        if (ReaderStyleConfig.paddingLeft == dp && ReaderStyleConfig.paddingRight == dp) return
        ReaderStyleConfig.paddingLeft = dp
        ReaderStyleConfig.paddingRight = dp
        applyStyleAndRefresh()
    }

    fun setParagraphSpacing(dp: Int) {
        if (ReaderStyleConfig.paragraphSpacing == dp) return
        ReaderStyleConfig.paragraphSpacing = dp
        applyStyleAndRefresh()
    }

    fun setScrollMode(scroll: Boolean) {
        if (scroll) {
            // Remember the horizontal animation so it can be restored when leaving scroll mode
            if (ReaderStyleConfig.pageAnim != 3) {
                lastHorizontalPageAnim = ReaderStyleConfig.pageAnim
            }
            ReaderStyleConfig.pageAnim = 3
        } else {
            ReaderStyleConfig.pageAnim = lastHorizontalPageAnim
        }
        _overflow.value = currentOverflow()
        ReadBook2.callBack?.upContent()
    }

    fun setTextJustify(justify: Boolean) {
        if (ReaderStyleConfig.textJustify == justify) return
        ReaderStyleConfig.textJustify = justify
        applyStyleAndRefresh()
    }

    fun setVerticalContentPadding(topDp: Int, bottomDp: Int) {
        if (ReaderStyleConfig.paddingTop == topDp && ReaderStyleConfig.paddingBottom == bottomDp) return
        ReaderStyleConfig.paddingTop = topDp
        ReaderStyleConfig.paddingBottom = bottomDp
        applyStyleAndRefresh()
    }

    override fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean =
        style == Decoration.Style.Highlight::class ||
            style == Decoration.Style.Underline::class ||
            style == Decoration.Style.Note::class

    fun totalPagesEstimated(): Int = stablePageCountController.totalPages()

    fun translationLocationAt(chapterIndex: Int, sourcePosition: Int): String? {
        if (isTxtBook) {
            // TXT books are located by the chapter's start offset plus the position, clamped to at
            // least 0. For example, start 1200 and position 35 give "txt:1200:35", while position
            // -5 gives "txt:1200:0". The result is null when the chapter index is out of range.
            val start = allChapters?.getOrNull(chapterIndex)?.start ?: return null
            return "txt:$start:${sourcePosition.coerceAtLeast(0)}"
        }
        val book = currentBook ?: return null
        // Non-TXT books encode a CFI through a codec built for that chapter; the result is null
        // when no book is loaded or no codec can be made.
        return createLocatorCodecForChapter(book, chapterIndex)?.encodeToCfi(chapterIndex, sourcePosition)
    }

    /** Drops cached translation data of chapters that are no longer retained. */
    fun trimTranslationChapterCache(): Set<Int> {
        // The retained indices are returned so that callers can trim their own per-chapter state
        // to the same set.
        val retained = retainedTranslationChapterIndices()
        // Only keys outside the retained set are removed, so data for the current and neighbouring
        // chapters survives.
        translationParagraphsByChapter.keys
            .filter { it !in retained }
            .forEach { translationParagraphsByChapter.remove(it) }
        preparedTranslationLanguagesByChapter.keys.removeAll { it !in retained }
        translationChapterSources.keys.removeAll { it !in retained }
        return retained
    }

    fun updateTranslationSnapshot(snapshot: NativeTranslationSnapshot) {
        val applySnapshot = { applyTranslationSnapshot(snapshot) }
        // The snapshot must be applied on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applySnapshot()
        } else {
            readView?.post { applySnapshot() }
        }
    }
}
