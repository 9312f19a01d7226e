package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import app.footnote.AnchorTable
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import app.color.DetailsOpenState
import app.color.FootnoteRouteEntry
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig as HeaderFooterColorProvider
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import app.href.HrefIndex
import app.reader.engine.ReaderEngineState
import app.text.AppLog
import tokenizer.TextUnitTokenizer as SentenceTokenizer
import app.translation.NativeTranslationSnapshot
import app.translation.NativeTranslationViewport
import app.translation.TranslationParagraph
import app.translation.TranslationParagraphState
import app.tts2.NativeTtsHighlightStyle as TtsHighlightStyle
import app.reader.engine.ReaderEngineState as NativeBookSession
import kotlin.ranges.IntRange
import com.solviria.reader.nativ.codec.otherLocationsForCfi
import org.readium.r2.shared.publication.html.fullCfi
import reader2.ChapterContent
import reader2.BookParagraphMetadata
import reader2.ChapterTextSplitter
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.css.table.ListMarkerRenderer
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.ReadiumBookChapters
import com.solviria.reader.nativ.legado.model.localBook.ChapterTextReader
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.TtsLineViewport
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.BaseColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutProgressListener
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.online.HtmlChapter
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigation
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import com.solviria.reader.nativ.online.isSameChapterList
import com.solviria.reader.nativ.search.NativeSearchService
import com.solviria.reader.nativ.search.TextExtractor
import com.solviria.reader.nativ.translation.NativeTranslationDisplayMode
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig as ReaderGestureSettings
import delegate.FlingPageDelegate
import org.readium.r2.navigator.input.InputListener
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import kotlin.coroutines.resume
import kotlin.jvm.Volatile
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.html.partialCfi
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.tokenizer.TextUnit
import delegate.WindowedPageDelegate
import app.text.HtmlTextConverter as TablePlaceholders
import patterns.TextPatterns
import app.translation.buildTable as buildTranslationTable
import app.translation.buildFormatSpans as spansForParagraph
import app.tts2.findHighlightPosition
import delegate.PageDelegate

/**
 * Serves both as a Readium navigator (current locator, overflow) and as a decoration host; the
 * publication is passed through to NavigatorFragment, and the no-argument constructor further down
 * supplies a placeholder publication so the fragment can be rebuilt by a FragmentFactory.
 */
class NativeNavigatorFragment(
    publication: Publication,
) : NavigatorFragment(publication),
    OverflowableNavigator,
    DecorableNavigator {
    /**
     * How footnote links are treated: AUTO keeps each link's own type; ALWAYS_POPUP turns footnote
     * jumps into popups in dispatchLinkClick; ALWAYS_JUMP turns popups into jumps there and also
     * makes resolveFootnotePopupDispatch fall back to default handling.
     */
    enum class FootnoteForceMode {
        AUTO,

        ALWAYS_POPUP,

        ALWAYS_JUMP,
    }

    /**
     * Callbacks to the host about paging; every method has an empty default, so a host overrides
     * only what it needs. Most navigation paths call onPageChanged with the locator that
     * emitCurrentLocator has just published.
     */
    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}

        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}

        fun onTableOfContentsChanged() {}
    }

    /**
     * The chapter list the engine works on; filled on the IO dispatcher by
     * initReadBookAndLoadFirstChapter and replaced by applyOnlineCatalogUpdate when an online
     * catalogue changes.
     */
    var allChapters: List<BookChapter>? = null

    /**
     * Taken from the arguments in onCreate; it keys the EPUB session and, when null, onViewCreated
     * does not open a book at all.
     */
    private var bookFilePath: String? = null

    var currentBook: Book? = null


    /**
     * Volatile because the relayout coroutine on the IO dispatcher writes it while
     * cancelCurrentChapterRelayout clears it from the main thread.
     */
    @Volatile
    var currentChapterRelayout: TextChapter? = null

    private var currentChapterRelayoutJob: Job? = null

    /**
     * Opened once in onCreateView and closed in onDestroy; onDestroyView checks it to tell whether
     * the shared book state still belongs to this fragment.
     */
    private var epubSessionId: Long? = null

    /**
     * Cancelled before each new CFI highlight resolution, so only the latest go() request may
     * navigate when its background scan finishes.
     */
    private var highlightChapterResolutionJob: Job? = null

    /**
     * Bumped each time a highlight group's decorations change;
     * reapplyHighlightDecorationsOnChapter stamps it onto the chapter it painted.
     */
    var highlightDecorationRevision: Long = 0L

    @Volatile
    var initialContentChapter: TextChapter? = null

    var initialContentLoadJob: Job? = null

    var initialLocator: Locator? = null

    /**
     * Makes onInitialContentLoadFailed fire at most once per fragment, even when several failures
     * arrive.
     */
    private var initialOnlineBookOpenFailureReported: Boolean = false

    /**
     * Gates emitCurrentLocator, progress persistence and translation relayouts; it is reset by
     * reloadBook, onDestroyView and just before the first load starts.
     */
    @Volatile
    var initialRestoreCompleted: Boolean = false

    var initialTextChapter: TextChapter? = null

    /**
     * True only when no online source is set and the path ends in .txt, ignoring case; it switches
     * text loading to the TXT reader and turns off the per-chapter locator codec.
     */
    var isTxtBook = false

    /**
     * The last emitted locator that passed mayPersistCurrentProgress; seeded from the opening
     * locator and written to the saved instance state, so recreation returns to a precise
     * position.
     */
    private var lastRestorableLocator: Locator? = null

    /**
     * Kept only so isLocatorVisible logs when the visibility answer changes rather than on every
     * call.
     */
    private var lastVisibleState: Boolean? = null

    internal var listener: Listener? = null

    /**
     * The codec converts between chapter positions and CFI locators for one chapter, the one named
     * by locatorCodecChapterIndex.
     */
    internal var locatorCodec: NativeLocatorCodec? = null
        set(value) {
            // The selection adapter gets the same codec, so selections are encoded for the chapter
            // the reader is on.
            field = value
            selectionAdapter.setCodec(value)
        }

    var locatorCodecChapterIndex: Int? = null

    /**
     * A chapter laid out two chapters ahead (N+2); preloadAdjacentChapters promotes it to
     * ReadBook's next chapter once it has become N+1, so it is not laid out twice.
     */
    var lookaheadNextChapter: TextChapter? = null

    internal var menuExpandedProvider: (() -> Boolean)? = null

    var nativeChapterHrefIndex: HrefIndex? = null

    var nativeSearchService: NativeSearchService? = null

    /**
     * Cursor for the next TTS token search: set to the utterance start when a new utterance begins
     * and to one past each painted token, so a repeated word is found at its next occurrence.
     */
    private var nextTtsTokenPos: Int = 0

    internal var onMenuToggleRequested: (() -> Unit)? = null

    /**
     * Host hook that may return an updated snapshot for a chapter's paragraphs; layoutChapter
     * skips it when that chapter was already prepared for the same source and target languages.
     */
    internal var onPrepareInitialTranslationChapter:
        (suspend (List<TranslationParagraph>, NativeTranslationSnapshot) -> NativeTranslationSnapshot?)? = null

    /**
     * Supplies the snapshot to lay out with when layoutChapter gets no override; without it the
     * fragment's own translationSnapshot is used.
     */
    internal var onTranslationLayoutSnapshot: (suspend () -> NativeTranslationSnapshot)? = null

    internal var onTranslationRetryRequested: ((String) -> Unit)? = null

    internal var onTranslationViewportSettled: (() -> Unit)? = null

    internal var onUserTouchStateChanged: ((Boolean) -> Unit)? = null

    internal var onUserVerticalScroll: (() -> Unit)? = null

    private var oneHandedModeSupported: Boolean = false

    private var onlineChapterNavigation: OnlineChapterNavigation? = null

    internal var onlineChapterSource: OnlineBookSource? = null

    internal var paginationListener: PaginationListener? = null

    /**
     * Together with the locator and position below, remembers where the last TTS token was
     * painted, so a relayout for the same locator on the same chapter paints at the same
     * occurrence.
     */
    private var paintedTtsTokenChapter: TextChapter? = null

    private var paintedTtsTokenLocator: Locator? = null

    var pendingChapterPageOffset: Int? = null

    var pendingChapterProgression: Double? = null

    /**
     * Set before ReadBook is asked to open another chapter at a character offset; the online
     * commit path clears it once its chapter is installed.
     */
    var pendingCharOffsetJump: Int? = null

    /**
     * Set when go() must open another chapter to reach a highlight or translation anchor, keeping
     * the original locator for the later jump.
     */
    var pendingHighlightJumpLocator: Locator? = null

    /**
     * Set when applyStyleAndRefresh is called during initialization before a chapter exists;
     * completeInitialLayout replays the refresh once.
     */
    var pendingInitialStyleRefresh: Boolean = false

    /**
     * A search hit waiting for its chapter; applyPendingSearchHighlight consumes it when that
     * chapter is current.
     */
    internal var pendingSearchHighlight: PendingSearchHighlight? = null

    /**
     * A TOC fragment to land on once the target chapter is open; the online commit path looks it
     * up among the chapter's raw anchors.
     */
    var pendingTocFragment: String? = null

    /**
     * Page anchor captured before a relayout; restoreTranslationPageAnchor consumes it once to
     * return to the same paragraph.
     */
    internal var pendingTranslationPageAnchor: TranslationPageAnchor? = null

    /**
     * The newest snapshot whose relayout is held back until the restore has completed or scrolling
     * has stopped; scheduleTranslationRelayout always reads the latest one.
     */
    var pendingTranslationSnapshot: NativeTranslationSnapshot? = null

    private var progressPersistJob: Job? = null

    var readView: ReadView? = null

    /**
     * Maps chapter index to Readium spine index; both initial load and catalogue updates fill it
     * with the identity mapping.
     */
    var readiumPositionSpineIndexLookup: IntArray? = null

    private var rootWrapper: FrameLayout? = null

    private var selectionController: NativeSelectionController? = null

    internal var selectionMenuVisibleProvider: (() -> Boolean)? = null

    /**
     * When true, preloadForPaginationMode lays out every chapter in the policy's order for exact
     * page counts; fallBackFromShortBookExactPagination switches it off for good.
     */
    var shortBookExactPaginationEnabled: Boolean = false

    var shortBookExactPaginationJob: Job? = null


    /**
     * Volatile revision bumped when the translation layout configuration changes; background
     * layouts compare it with the value they captured and drop their result on a mismatch.
     */
    @Volatile
    var translationConfigurationRevision: Long = 0L

    private var translationRelayoutDebounceJob: Job? = null

    /**
     * Counts scheduled translation relayouts; each debounced job carries the number it was
     * scheduled with.
     */
    var translationRelayoutRevision: Long = 0L

    /**
     * While the user is scrolling, translation relayouts are only recorded and run when scrolling
     * stops.
     */
    private var translationScrollActive: Boolean = false

    /**
     * The chapter currently carrying TTS token marks, so they can be cleared when the token moves
     * to another chapter.
     */
    private var ttsTokenDecoratedChapter: TextChapter? = null

    /**
     * Records whether the last TTS token update was actually painted before the view was
     * refreshed.
     */
    var ttsTokenFresh: Boolean = false

    private var ttsUtteranceDecoratedChapter: TextChapter? = null

    var ttsUtteranceFresh: Boolean = false

    private var viewportRelayoutJob: Job? = null

    /**
     * Set by the host; read on every link tap by onLinkClicked and dispatchLinkClick.
     */
    internal var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO

    /**
     * Volatile because layout coroutines read it off the main thread while
     * applyTranslationSnapshot and layoutChapter write it on the main thread.
     */
    @Volatile
    var translationSnapshot = NativeTranslationSnapshot()

    /**
     * Makes relayouts of the current chapter run one at a time: a new relayout job waits for the
     * previous one to leave the lock.
     */
    private val currentChapterRelayoutMutex = Mutex()

    /**
     * Paragraphs built by layoutChapter per chapter index; only retained chapters are kept, and it
     * feeds the translation viewport and paragraph start lookups.
     */
    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()

    /**
     * Cached source lines, paragraphs and source text per chapter, letting layoutChapter skip
     * rebuilding; an entry is used only while its revision, book URL and chapter URL all still
     * match.
     */
    private val translationChapterSources = ConcurrentHashMap<Int, TranslationChapterSource>()

    /**
     * Bumped on every style refresh and cache clear, so translation sources cached under an older
     * layout are no longer reused.
     */
    private val translationSourceRevision = AtomicLong(0L)

    /**
     * The (source, target) language pair each chapter was last prepared for; a matching pair skips
     * the host preparation hook.
     */
    private val preparedTranslationLanguagesByChapter = ConcurrentHashMap<Int, Pair<String?, String?>>()

    /**
     * The snapshot provider reads the field each time it is called, so the adapter always sees the
     * snapshot current at that moment.
     */
    internal val selectionAdapter = NativeSelectionAdapter().also { adapter ->
        adapter.translationSnapshotProvider = { translationSnapshot }
        adapter.wireListener()
    }


    /**
     * Starts at a placeholder locator; onCreate replaces it with the opening locator when there is
     * one.
     */
    val _currentLocator = MutableStateFlow(Locator(Url("placeholder")!!, MediaType.HTML))

    override val currentLocator: StateFlow<Locator> = _currentLocator

    internal val viewportState = NativeViewportState()

    /**
     * Watches the current page's content view and refreshes the ReadView's layout when its size
     * changes.
     */
    private val viewportLayoutListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            // Relayout only when the viewport has a real, changed size.
            if (width > 0 && height > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                // The previous request is cancelled first, so a burst of layout changes leaves
                // only the last refresh running.
                viewportRelayoutJob?.cancel()
                viewportRelayoutJob = viewLifecycleOwner.lifecycleScope.launch {
                    // The view may have been detached before the coroutine ran; refreshing a
                    // detached view is skipped.
                    if (view.isAttachedToWindow) {
                        readView?.refreshLayout()
                    }
                }
            }
        }

    val readingOrderHrefIndex =
        HrefIndex.fromUrls(
            publication.readingOrder.map { it.url() },
        )

    /**
     * Exact href to chapter index for contents entries; when an href is found here, goToHref and
     * resolveTocHref resolve its fragment relative to that chapter.
     */
    var tocChapterIndexByHref: Map<String, Int> = emptyMap()

    internal var readiumLocationResolver: NativeReadiumLocationResolver =
        NativeReadiumLocationResolver.fromReadingOrder(publication.readingOrder)

    /**
     * Chapters that the next/previous visible chapter helpers skip when preloading and stepping
     * back.
     */
    var hiddenEmptyChapterIndices: Set<Int> = emptySet()


    /**
     * Centre chapter of the running exact-pagination job, or -1 when none is running.
     */
    var shortBookExactPaginationCenterIndex: Int = -1

    /**
     * Relayout generation: cancelCurrentChapterRelayout increments it, and a relayout compares its
     * captured value before publishing, so work started earlier is discarded.
     */
    val currentChapterRelayoutGeneration = AtomicLong(0)

    /**
     * Index of the held lookahead chapter, or -1; lookaheadLoadingIndex and
     * adjacentNextLoadingIndex mark layouts in progress so the same chapter is not launched twice.
     */
    var lookaheadIndex: Int = -1

    var lookaheadLoadingIndex: Int = -1

    var adjacentNextLoadingIndex: Int = -1

    var nativeTableOfContents: List<Link> = emptyList()


    /**
     * Tracks per-chapter page counts for book-wide page numbers; it is given
     * DEFAULT_PAGES_PER_CHAPTER (10) as its default.
     */
    internal val stablePageCountController: StablePageCountController = StablePageCountController(defaultPagesPerChapter = DEFAULT_PAGES_PER_CHAPTER)


    /**
     * A data-free signal that page counts changed: replay 1 lets a late collector see the last
     * signal and DROP_OLDEST makes tryEmit always succeed, since collectors re-read the counts
     * themselves.
     */
    val _pageCountUpdates = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    internal val pageCountUpdates: SharedFlow<Unit> = _pageCountUpdates

    /**
     * Highlight decorations per group ("underlines" and "note"); they are the source of truth
     * repainted onto every laid-out chapter.
     */
    val pendingHighlightDecorations: MutableMap<String, List<Decoration>> = mutableMapOf()

    var pendingTtsUtterance: List<Decoration> = emptyList()

    var pendingTtsToken: List<Decoration> = emptyList()

    private var paintedTtsTokenPosition: Int = -1

    /**
     * Chapter range of the current TTS utterance, passed to the token search so tokens are looked
     * for inside the spoken sentence; -1 means none yet.
     */
    private var ttsUtteranceChapterStart: Int = -1

    private var ttsUtteranceChapterEnd: Int = -1

    private val inputListeners = mutableListOf<InputListener>()

    private var clickToPageSupported = true

    /**
     * Built from the current style and flags; the setters below republish it after each change.
     */
    private val _overflow = MutableStateFlow(currentOverflow())

    override val overflow: StateFlow<OverflowableNavigator.Overflow> = _overflow


    /**
     * The horizontal animation to restore when scroll mode is left; 2 until setScrollMode records
     * another.
     */
    private var lastHorizontalPageAnim: Int = 2

    val readBookCallBack = NativeNavigatorReadBookCallBack(this)

    // Moves startPos forward to the first paragraph before endPos whose DOM element has non-blank text.

    private fun advanceStartPosToVisibleParagraph(
        chapterIndex: Int,
        startPos: Int,
        endPos: Int,
    ): Int {
        val book = currentBook ?: return startPos
        val chapter = allChapters?.getOrNull(chapterIndex) ?: return startPos
        val chapterSource = EpubFile.getChapterSource(book, chapter) ?: return startPos
        val table = chapterSource.content.paragraphSourceTable ?: return startPos
        val sourceChapterIndex = table.allChapterIndices().firstOrNull() ?: chapterIndex
        val entries = table.entriesForChapter(sourceChapterIndex) ?: return startPos
        if (entries.isEmpty()) return startPos
        val root = chapterSource.root
        // Starts at the paragraph holding startPos, or the first paragraph when no entry is found.
        var index = table.findParagraphIndexByChapterPos(sourceChapterIndex, startPos) ?: 0
        while (index < entries.size) {
            val entry = entries[index]
            if (entry.chapterPos >= endPos) return startPos
            // Only the first step of the DOM path is followed, so the check looks at the
            // paragraph's top-level element under the chapter root.
            val element = if (entry.domPath.isNotEmpty()) findElementByMixedStep(root, entry.domPath[0]) else null
            val text = element?.text() ?: ""
            // maxOf keeps the result from moving before startPos when the paragraph containing it
            // begins earlier.
            if (text.isNotBlank()) return maxOf(startPos, entry.chapterPos)
            index++
        }
        return startPos
    }

    /**
     * Replaces one highlight group and repaints every cached chapter; identical lists return at
     * once without bumping the revision or refreshing.
     */
    private fun applyHighlightDecorations(
        decorations: List<Decoration>,
        group: String,
    ) {
        if (pendingHighlightDecorations[group] == decorations) return
        pendingHighlightDecorations[group] = decorations
        highlightDecorationRevision++

        val chapters = highlightDecorationCachedChapters()
        // Presence is measured before and after the repaint; when no chapter had highlights either
        // time, the selection and page refresh are skipped.
        val hadHighlightsBefore = chapters.any { hasHighlightDecoration(it) }
        chapters.forEach { reapplyHighlightDecorationsOnChapter(it) }
        val hasHighlightsAfter = chapters.any { hasHighlightDecoration(it) }
        if (!hadHighlightsBefore && !hasHighlightsAfter) return

        readView?.clearSelection()
        readView?.refresh(resetOffset = false)
    }

    /**
     * Runs on the main thread after an online source reports a new chapter list; it swaps the
     * catalogue-derived state and keeps the reader on the same chapter by URL.
     */
    private fun applyOnlineCatalogUpdate() {
        val source = onlineChapterSource ?: return
        val book = currentBook ?: return
        val previousChapters = allChapters ?: return
        val refreshedChapters = source.chapterList.toBookChapters(book.bookUrl)
        if (refreshedChapters.isEmpty() || isSameChapterList(previousChapters, refreshedChapters)) {
            return
        }
        val previousCurrentIndex = ReadBook.durChapterIndex
        val previousCurrentChapter = previousChapters.getOrNull(previousCurrentIndex)
        val previousCurrentHref = previousCurrentChapter?.url
        // The current chapter is found again by URL in the new list; if its URL is gone, the
        // source's own current index is used.
        val migratedCurrentIndex = previousCurrentHref
            ?.let { href -> refreshedChapters.indexOfFirst { it.url == href }.takeIf { it >= 0 } }
            ?: source.chapterList.index
        val hadRestoredCurrentChapter = ReadBook.curTextChapter != null
        val migratedChapterPos = ReadBook.durChapterPos
        allChapters = refreshedChapters
        nativeSearchService = chapterSearchService(refreshedChapters, book)
        nativeChapterHrefIndex = HrefIndex.fromHrefs(refreshedChapters.map { it.url })
        nativeTableOfContents = onlineCatalogToTableOfContents(refreshedChapters)
        readiumPositionSpineIndexLookup = IntArray(refreshedChapters.size) { it }
        ReadBook.chapterSize = refreshedChapters.size
        ReadBook.chapterSize = refreshedChapters.size
        // No laid-out chapter: only the index moves. A laid-out chapter that changed index:
        // layouts are cancelled and the chapter reopened at the same character position. Otherwise
        // neighbours are preloaded and the locator and contents republished.
        when {
            ReadBook.curTextChapter == null -> {
                ReadBook.durChapterIndex = migratedCurrentIndex
            }
            hadRestoredCurrentChapter && migratedCurrentIndex != previousCurrentIndex -> {
                ReadBook.curTextChapter?.cancelLayout()
                ReadBook.prevTextChapter?.cancelLayout()
                ReadBook.nextTextChapter?.cancelLayout()
                pendingCharOffsetJump = migratedChapterPos
                Log.d(
                    BOOT_TAG,
                    "online catalog migrating current chapter $previousCurrentIndex->$migratedCurrentIndex " +
                        "url=$previousCurrentHref chapterPos=$migratedChapterPos"
                )
                ReadBook.openChapter(migratedCurrentIndex, migratedChapterPos)
            }
            else -> {
                preloadAdjacentChapters(previousCurrentIndex)
                emitCurrentLocator()
                paginationListener?.onTableOfContentsChanged()
            }
        }
        Log.d(BOOT_TAG, "online catalog updated chapterCount=${refreshedChapters.size} currentIndex=${ReadBook.durChapterIndex}")
    }

    companion object {
        private const val ADJACENT_PRELOAD_AFTER_CHAPTER_TURN_DELAY_MS = 240L

        const val ARG_BOOK_FILE_PATH = "native_book_file_path"

        const val ARG_INITIAL_LOCATOR = "native_initial_locator"

        private const val BOOT_TAG = "NativeBoot"

        private const val DEFAULT_PAGES_PER_CHAPTER = 10

        private const val DUMMY_PUBLICATION_IDENTIFIER = "native-navigator-restoration"

        /**
         * Length of "%23", the encoded '#', skipped by splitCatalogHref when it splits a legacy
         * TXT chapter href.
         */
        private const val ENCODED_FRAGMENT_SEPARATOR_LENGTH = 3

        /**
         * Same key as the literal emitCurrentLocator writes for online chapters and
         * locateTtsHighlightInChapter reads back.
         */
        private const val HTML_BOOK_TEXT_LENGTH_KEY = "raldeVanTextLength"

        const val NOTE_DECORATION_GROUP = "note"

        /**
         * 500 ms; used by persistProgressAfterOwnedScroll and by the debounced locator flow in
         * onViewCreated.
         */
        private const val PROGRESS_PERSIST_DEBOUNCE_MS = 500L

        /**
         * 64 KiB of the TXT file is sampled by prepareContent when it checks the detected charset.
         */
        private const val ENCODING_SAMPLE_BYTES = 64 * 1024

        const val SEARCH_CONTENT_DECORATION_GROUP = "search_content"

        private const val STATE_CURRENT_LOCATOR = "native_current_locator"

        /**
         * These anchor key names match the literals emitCurrentLocator writes and
         * translationAnchorFromLocator reads.
         */
        private const val TRANSLATION_ANCHOR_CHAPTER_KEY = "translationAnchorChapter"

        private const val TRANSLATION_ANCHOR_DISPLAY_MODE_KEY = "translationAnchorDisplayMode"

        private const val TRANSLATION_ANCHOR_IS_TRANSLATION_KEY = "translationAnchorIsTranslation"

        private const val TRANSLATION_ANCHOR_OFFSET_KEY = "translationAnchorOffset"

        private const val TRANSLATION_ANCHOR_PARAGRAPH_KEY = "translationAnchorParagraph"

        /**
         * 150 ms pause before a scheduled translation relayout runs, so rapid snapshot updates
         * collapse into one layout.
         */
        private const val TRANSLATION_RELAYOUT_DEBOUNCE_MS = 150L

        const val TTS_TOKEN_DECORATION_GROUP = "tts_token"

        const val TTS_UTTERANCE_DECORATION_GROUP = "tts_utterance"

        /**
         * Prefix of a TXT chapter's fragment; go(link) appends the chapter index to it.
         */
        private const val TXT_CATALOG_FRAGMENT_PREFIX = "readium-txt-chapter-"

        const val UNDERLINES_DECORATION_GROUP = "underlines"

        private const val VIEWPORT_RELAYOUT_DEBOUNCE_MS = 300L


        /**
         * Shared reference to the newest fragment's ReadView; onDestroyView clears it only when it
         * still points at this fragment's view.
         */
        internal var activeReadView: ReadView? = null

        internal var activeSelectionController: NativeSelectionController? = null

        /**
         * Prefix that txtFragmentChapterIndex strips before parsing the chapter number.
         */
        private const val TXT_CHAPTER_CATALOG_FRAGMENT_PREFIX = "readium-txt-chapter-"

        /**
         * Result of resolveFootnotePopupDispatch: TABLE_HIT and DEFAULT both go on to
         * dispatchLinkClick, ALT_FALLBACK shows the link's alternative text as a footnote.
         */
        internal enum class FootnotePopupDispatch {
            TABLE_HIT,
            ALT_FALLBACK,
            DEFAULT,
        }

        /**
         * Only non-null values go into the arguments bundle; the online source is set directly on
         * the instance instead of travelling in the bundle.
         */
        fun newInstance(
            publication: Publication,
            initialLocator: Locator?,
            bookFilePath: String? = null,
            onlineChapterSource: OnlineBookSource? = null,
        ): NativeNavigatorFragment {
            val fragment = NativeNavigatorFragment(publication)
            fragment.setOnlineChapterSource(onlineChapterSource)
            val arguments = Bundle()
            if (initialLocator != null) {
                arguments.putParcelable(ARG_INITIAL_LOCATOR, initialLocator)
            }
            if (bookFilePath != null) {
                arguments.putString(ARG_BOOK_FILE_PATH, bookFilePath)
            }
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Recognises a contents-style locator: no highlight text, a non-blank fragment and a real
         * href. Example: "ch3.xhtml" with fragments ["sec2"] gives "ch3.xhtml#sec2"; an href
         * already holding '#' is returned unchanged, and any highlight text gives null.
         */
        internal fun catalogHref(
            href: String,
            fragments: List<String>,
            highlight: String?,
        ): String? {
            if (highlight != null && highlight.isNotEmpty()) return null
            val fragment = fragments.firstOrNull { it.isNotBlank() } ?: return null
            if (href.isBlank() || href == "placeholder") return null
            return if (!href.contains('#')) "$href#$fragment" else href
        }


        /**
         * Factory for restoring the fragment after process death, built on a publication that only
         * carries the restoration identifier.
         */
        fun createDummyFactory(): FragmentFactory {
            val publication = Publication(
                Manifest(
                    metadata = Metadata("native-navigator-restoration")
                )
            )
            val factory = NativeNavigatorFactory(publication)
            return factory.createFragmentFactory(null)
        }

        /**
         * Precedence: an exact position wins; otherwise a text highlight uses its located position
         * when non-negative, else null; otherwise only progression 0.0 maps to offset 0. Example:
         * (null, 0.4, false, null) gives null, leaving the choice to progression.
         */
        internal fun initialChapterPosition(
            precisePosition: Int?,
            progression: Double,
            hasTextHighlight: Boolean,
            locatedHighlightPosition: Int?,
        ): Int? {
            precisePosition?.let { return it }
            if (hasTextHighlight) {
                return locatedHighlightPosition?.takeIf { it >= 0 }
            }
            return if (progression == 0.0) 0 else null
        }

        internal fun initialNativeChapterIndex(
            explicitChapterIndex: Int?,
            locatorHref: String,
        ): Int? {
            // An explicit index wins; otherwise the chapter number is read from a TXT fragment in
            // the href.
            return explicitChapterIndex ?: txtFragmentChapterIndex(locatorHref)
        }

        /**
         * Readium positions are 1-based while chapter indices are 0-based. Example: position 4
         * matches chapter 3; null or 0 never matches.
         */
        internal fun locatorPositionMatchesChapter(
            locatorPosition: Int?,
            chapterIndex: Int,
        ): Boolean {
            val chapterPosition = locatorPosition ?: return false
            return chapterPosition > 0 && chapterPosition - 1 == chapterIndex
        }

        internal fun isInitialChapterCallbackCurrent(
            expectedChapterIndex: Int,
            currentChapterIndex: Int,
        ): Boolean = expectedChapterIndex == currentChapterIndex

        /**
         * Reads the fragment's own chapterIndex and charOffsetInChapter keys. Example:
         * {chapterIndex: 2, charOffsetInChapter: 57} with 10 chapters gives (2, 57); index 10 or a
         * negative offset gives null.
         */
        internal fun nativePageLocatorTarget(
            otherLocations: Map<String, Any>,
            chapterCount: Int,
        ): Pair<Int, Int>? {
            val chapterIndex = (otherLocations["chapterIndex"] as? Number)?.toInt()
            val charOffsetInChapter = (otherLocations["charOffsetInChapter"] as? Number)?.toInt()
            if (chapterIndex == null || charOffsetInChapter == null) return null
            if (chapterIndex !in 0 until chapterCount || charOffsetInChapter < 0) return null
            return chapterIndex to charOffsetInChapter
        }

        /**
         * An internal link that the anchor table could not resolve is handed to goToHref instead
         * of being dropped.
         */
        internal fun shouldFallbackUnresolvedInternalLink(
            linkType: LinkType,
            targetResolved: Boolean,
        ): Boolean {
            return linkType == LinkType.Internal && !targetResolved
        }

        /**
         * Example: a FootnotePopup link in AUTO mode whose table would resolve, alt text "1", not
         * shared gives TABLE_HIT; the same link with a shared href gives ALT_FALLBACK.
         */
        internal fun resolveFootnotePopupDispatch(
            linkType: LinkType,
            forceMode: FootnoteForceMode,
            tableWouldHit: Boolean,
            inlineFootnoteHtml: String?,
            hrefIsShared: Boolean = false,
        ): FootnotePopupDispatch = when {
            // 非 FootnotePopup 永远默认；强制跳转必须不拦截链接。
            linkType != LinkType.FootnotePopup -> FootnotePopupDispatch.DEFAULT
            forceMode == FootnoteForceMode.ALWAYS_JUMP -> FootnotePopupDispatch.DEFAULT
            // 共用 href 优先识别为脚注。
            hrefIsShared && inlineFootnoteHtml?.isNotBlank() == true -> FootnotePopupDispatch.ALT_FALLBACK
            // 表格优先于脚注二次命中。
            tableWouldHit -> FootnotePopupDispatch.TABLE_HIT
            // 表格未命中但脚注内容可用：备用脚注路径。
            inlineFootnoteHtml?.isNotBlank() == true -> FootnotePopupDispatch.ALT_FALLBACK
            // AUTO/ALWAYS_POPUP 且无可用脚注内容：默认处理。
            else -> FootnotePopupDispatch.DEFAULT
        }

        /**
         * Projects a chapter's page count from the restored page and saved progression. Example:
         * page 6 at progression 0.4 gives 15, raised to the loaded page count if that is larger;
         * index 0 or progression 0 or 1 returns the loaded count, at least 1.
         */
        internal fun estimatedRestoredChapterPageCount(
            restoredPageIndex: Int,
            savedProgression: Double,
            loadedPageCount: Int,
        ): Int {
            val loadedPages = loadedPageCount.coerceAtLeast(1)
            if (restoredPageIndex <= 0 || savedProgression <= 0.0 || savedProgression >= 1.0) {
                return loadedPages
            }
            return (restoredPageIndex / savedProgression).roundToInt().coerceAtLeast(loadedPages)
        }

        /**
         * Example: "text.txt#readium-txt-chapter-3" gives ("text.txt", "readium-txt-chapter-3");
         * "text.txt%23readium-txt-chapter-3" gives the same pair; an href with neither gives
         * (href, "").
         */
        internal fun splitCatalogHref(href: String): Pair<String, String> {
            val hashIndex = href.indexOf('#')
            if (hashIndex >= 0) {
                return href.substring(0, hashIndex) to href.substring(hashIndex + 1)
            }
            // 兼容被编码为 %23 的 #，截取时跳过这三个字符。
            val legacyHashIndex = href.indexOf("%23readium-txt-chapter-", ignoreCase = true)
            if (legacyHashIndex >= 0) {
                return href.substring(0, legacyHashIndex) to href.substring(legacyHashIndex + ENCODED_FRAGMENT_SEPARATOR_LENGTH)
            }
            return href to ""
        }

        internal fun displayChapterTitle(rawTitle: String): String = rawTitle.trim()

        /**
         * substringAfter defaults to the whole string, so a bare fragment works as well as a full
         * href. Example: "book.txt#readium-txt-chapter-12" gives 12; "book.txt#intro" gives null.
         */
        internal fun txtFragmentChapterIndex(hrefOrFragment: String): Int? {
            val fragment = hrefOrFragment.substringAfter('#', hrefOrFragment)
            if (!fragment.startsWith(TXT_CHAPTER_CATALOG_FRAGMENT_PREFIX)) return null
            return fragment.removePrefix(TXT_CHAPTER_CATALOG_FRAGMENT_PREFIX).toIntOrNull()
        }

        /**
         * Turns a TXT chapter fragment into a position in the list of chapter indices; a chapter
         * number missing from the list gives null.
         */
        internal fun txtCatalogTargetListIndex(
            fragment: String,
            chapterIndices: List<Int>,
        ): Int? {
            val chapterIndex = txtFragmentChapterIndex(fragment) ?: return null
            return chapterIndices.indexOf(chapterIndex).takeIf { it >= 0 }
        }
    }

    /**
     * Only the first decoration of the search group is used; its highlight text is the query and
     * it needs non-empty text to do anything.
     */
    private suspend fun applySearchDecorations(decorations: List<Decoration>) {
        if (decorations.isEmpty()) {
            // 空列表：清除当前页的搜索高亮与待应用的搜索高亮。
            cancelSearchHighlight()
            return
        }
        val first = decorations.firstOrNull() ?: return
        val locator = first.locator
        val query = locator.text.highlight?.takeIf { it.isNotEmpty() } ?: return
        val textBefore = locator.text.before.orEmpty()
        // ordinalInHref 取自 decoration extras，charOffsetInChapter 取自 locator 的 locations。
        val ordinalInHref = (first.extras["nativeOrdinalInHref"] as? Int)?.coerceAtLeast(0) ?: 0
        val charOffsetInChapter = (locator.locations.otherLocations["charOffsetInChapter"] as? Number)?.toInt() ?: -1

        // Without a resolvable chapter the hit is assumed to be in the current chapter.
        val ck = resolveChapterIndexFromLocator(locator)
        val targetChapterIndex = ck ?: ReadBook.durChapterIndex
        val isCurrent = targetChapterIndex == ReadBook.durChapterIndex
        // A current chapter without pages cannot be searched yet, so the hit waits; a hit in
        // another chapter waits while ReadBook opens that chapter at offset 0.
        if (isCurrent) {
            val currentChapter = ReadBook.curTextChapter
            if (currentChapter == null || currentChapter.pageSize <= 0) {
                pendingSearchHighlight = PendingSearchHighlight(
                    targetChapterIndex,
                    query,
                    textBefore,
                    ordinalInHref,
                    charOffsetInChapter,
                )
            } else {
                applySearchHighlightToCurrentChapter(query, textBefore, ordinalInHref, charOffsetInChapter)
            }
        } else {
            pendingSearchHighlight = PendingSearchHighlight(
                targetChapterIndex,
                query,
                textBefore,
                ordinalInHref,
                charOffsetInChapter,
            )
            ReadBook.openChapter(targetChapterIndex, 0)
        }
    }

    /**
     * 在当前章节中定位搜索命中，跳到命中所在页，并在页面刷新后标记命中的 column。
     */

    internal fun applySearchHighlightToCurrentChapter(
        query: String,
        textBefore: String,
        ordinalInHref: Int,
        charOffsetInChapter: Int = -1,
    ) {
        val chapter = ReadBook.curTextChapter ?: return
        val rv = readView ?: return
        if (chapter.pageSize <= 0) return
        if (query.isEmpty()) return
        // The hit counts the chapter's source text, as the lines' source positions do: a title the layout put
        // before it (a web chapter's) is not in it.
        val titleShift = chapter.getPage(0)?.lines?.firstOrNull { !it.isTitle && it.sourceChapterPosition >= 0 }
            ?.let { it.chapterPosition - it.sourceChapterPosition }?.takeIf { it > 0 } ?: 0
        val chapterContent = chapter.content.substring(titleShift)
        if (chapterContent.isEmpty()) return

        // The hit: at charOffsetInChapter when the chapter holds the query there (a decoration without
        // nativeOrdinalInHref counts as ordinal 0, the chapter's first occurrence); else by textBefore +
        // ordinalInHref, then the offset's ±200-char window; failing all, [tryRecoverByScanningAdjacent].
        val length = query.length
        val localKmpPos = charOffsetInChapter.takeIf { it >= 0 && chapterContent.startsWith(query, it) }
            ?: locateSearchHit(chapterContent, textBefore, query, ordinalInHref)

        // The remaining branches run only when the offset check and locateSearchHit both failed:
        // with an offset hint a window around it is tried, otherwise the neighbouring chapters are
        // scanned.
        val chapterPos: Int
        if (localKmpPos >= 0) {
            chapterPos = localKmpPos
        } else if (charOffsetInChapter >= 0) {
            // 精确验证：offset 处 substring 是否就是 query（即使 offset=0 也接受）
            val exactAt = if (charOffsetInChapter + length <= chapterContent.length) {
                chapterContent.substring(charOffsetInChapter, charOffsetInChapter + length)
            } else null
            if (exactAt == query) {
                chapterPos = charOffsetInChapter
            } else {
                // hint 偏差：小窗口搜索（±200）
                val winStart = java.lang.Math.max(charOffsetInChapter - 200, 0)
                val winEnd = java.lang.Math.min(charOffsetInChapter + 200, chapterContent.length)
                val winPos = chapterContent.indexOf(query, winStart).let {
                    if (it in winStart until winEnd) it else -1
                }
                if (winPos >= 0) {
                    chapterPos = winPos
                } else {
                    tryRecoverByScanningAdjacent(query, textBefore)
                    return
                }
            }
        } else {
            tryRecoverByScanningAdjacent(query, textBefore)
            return
        }

        // Clears the previous hit and its selection; it also clears pendingSearchHighlight, so a
        // waiting hit cannot be applied twice.
        cancelSearchHighlight()

        val pages = chapter.pages
        val charLen = length

        // Picks the first page whose last non-title line ends after the hit; if none does, the
        // last page with a non-title line is used. Example: last lines ending at 400 and 820 put a
        // hit at 500 on page 1.
        var targetPageIndex = 0
        run {
            pages.forEachIndexed { index, textPage ->
                val last = textPage.lines.lastOrNull { !it.isTitle } ?: return@forEachIndexed
                val absStart = last.sourceChapterPosition.takeIf { it >= 0 } ?: last.chapterPosition
                val absEnd = absStart + (last.sourceCharSize.takeIf { it > 0 } ?: last.charSize)
                if (chapterPos < absEnd) {
                    targetPageIndex = index
                    return@run
                }
                targetPageIndex = index
            }
        }

        // The page index is set first, and marking waits for a post to the view so it runs on the
        // page that is then current; the values it needs are captured for the posted block.
        ReadBook.setPageIndex(targetPageIndex)
        val rvRef = rv
        val capturedChapterPos = chapterPos
        val capturedCharLen = charLen
        val capturedPages = pages
        val capturedPageIndex = targetPageIndex
        rvRef.post {
            val textPage = rvRef.curPage.textPage ?: return@post
            markSearchResultColumns(textPage, capturedChapterPos, capturedCharLen, capturedPages, capturedPageIndex)
            rvRef.curPage.invalidate()
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
    }

    /**
     * Throws away all layouts and lays the current and neighbouring chapters out again under the
     * current style; the steps run in this order so that no old layout survives into the new one.
     */
    private fun applyStyleAndRefresh() {
        val rv = readView ?: return
        // 初始化期间尚无当前章节时，推迟到初始布局完成后再刷新。
        if (viewportState.isInitializing && ReadBook.curTextChapter == null) {
            pendingInitialStyleRefresh = true
            return
        }
        // Cached translation sources were built for the old layout, so bumping the revision makes
        // layoutChapter stop reusing them.
        translationSourceRevision.incrementAndGet()
        translationChapterSources.clear()
        translationRelayoutDebounceJob?.cancel()
        translationRelayoutDebounceJob = null
        pendingTranslationSnapshot = null
        cancelCurrentChapterRelayout()
        rv.clearLayoutCache()
        // The content view may not be measured yet; the ReadView's size stands in for it then.
        val contentW = rv.curPage.contentTextView.run {
            if (width > 0) width else rv.width
        }
        val contentH = rv.curPage.contentTextView.run {
            if (height > 0) height else rv.height
        }
        // The viewport is updated only with a real size; with zero sizes ChapterProvider keeps the
        // old one.
        if (contentW > 0 && contentH > 0) {
            ChapterProvider.setViewSize(contentW, contentH)
            viewportState.beginRelayout(NativeViewport(contentW, contentH))
        }
        initialTextChapter?.cancelLayout()
        initialTextChapter = null
        val holder = ReadBook
        holder.curTextChapter?.cancelLayout()
        holder.prevTextChapter?.cancelLayout()
        holder.nextTextChapter?.cancelLayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        shortBookExactPaginationCenterIndex = -1
        // Page counts measured under the old style no longer apply.
        stablePageCountController.invalidateModelForLayoutChange()
        holder.relayoutCurrent()
        relayoutCurrentAndAdjacent()
    }

    /**
     * 应用 TTS token / utterance decoration，并在需要时刷新 ReadView。
     */

    private fun applyTtsTokenDecorations(decorations: List<Decoration>) {
        // The page is refreshed when the token was painted, always for non-TXT books, and for TXT
        // books also when a non-empty token list has just been cleared so the old mark disappears.
        val wasEmpty = pendingTtsToken.isEmpty()
        pendingTtsToken = decorations
        val committed = reapplyTtsTokenOnCurrentChapter()
        if (committed || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsTokenFresh = committed
            readView?.refreshContent()
        }
    }

    /**
     * Same refresh rule as applyTtsTokenDecorations, for the utterance marks.
     */
    private fun applyTtsUtteranceDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsUtterance.isEmpty()
        pendingTtsUtterance = decorations
        val committed = reapplyTtsUtteranceOnCurrentChapter()
        if (committed || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsUtteranceFresh = committed
            readView?.refreshContent()
        }
    }

    /**
     * 脚注使用路由 entry 的 chapterIdx/paragraphIdx，在已加载章节内抽取段落文本作为气泡 HTML。
     * 如果目标章未加载则返回空串。
     */

    private fun buildRoutedFootnoteHtml(chapterIdx: Int, paragraphIdx: Int, @Suppress("UNUSED_PARAMETER") entry: FootnoteRouteEntry): String {
        // Only the three chapters ReadBook holds are searched; a footnote in any other chapter
        // yields an empty string and no popup.
        val candidates = listOfNotNull(
            ReadBook.curTextChapter,
            ReadBook.prevTextChapter,
            ReadBook.nextTextChapter,
        )
        val chapter = candidates.firstOrNull { it.position == chapterIdx } ?: return ""
        val builder = StringBuilder()
        // Every non-blank line of the paragraph is joined in page order, so a paragraph split
        // across pages comes back whole.
        for (page in chapter.pages) {
            for (line in page.lines) {
                if (line.paragraphIdx != paragraphIdx) continue
                if (line.text.isBlank()) continue
                builder.append(line.text)
            }
        }
        val raw = builder.toString().trim()
        if (raw.isEmpty()) return ""
        // 简单 HTML escape，防 HTML 注入
        val escaped = raw.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        return "<p>$escaped</p>"
    }

    /**
     * The generation is incremented before the job is cancelled, so a relayout that reaches its
     * check after this point sees a mismatch and drops its result.
     */
    private fun cancelCurrentChapterRelayout() {
        currentChapterRelayoutGeneration.incrementAndGet()
        currentChapterRelayoutJob?.cancel()
        currentChapterRelayoutJob = null
        currentChapterRelayout?.cancelLayout()
        currentChapterRelayout = null
    }


    /** A search hit waiting for [chapterIndex], now laid out as the current chapter, gets its word marked. */
    internal fun applyPendingSearchHighlight(chapterIndex: Int) {
        // Only a hit waiting for this very chapter is taken; it is cleared before applying so it
        // runs once.
        val pending = pendingSearchHighlight?.takeIf { it.chapterIndex == chapterIndex } ?: return
        pendingSearchHighlight = null
        applySearchHighlightToCurrentChapter(pending.query, pending.textBefore, pending.ordinalInHref, pending.charOffsetInChapter)
    }

    /**
     * 取消 Search highlight。
     */

    private fun cancelSearchHighlight() {
        val rv = readView ?: return
        // 清除当前页高亮并取消文本选中
        rv.curPage.clearHighlight(true)
        rv.setTextSelected(false)
        pendingSearchHighlight = null
    }

    /** 记录当前页第一条原文段落行的位置，供重新排版后恢复页面。 */

    internal fun captureTranslationPageAnchor(): TranslationPageAnchor? {
        val chapter = ReadBook.curTextChapter ?: return null
        val page = chapter.getPage(ReadBook.durPageIndex) ?: return null
        // The anchor is the first line tied to a source paragraph that is not a translation
        // indicator; it records whether that line shows translated text and its offset in the
        // displayed paragraph.
        val line = page.lines.firstOrNull {
            it.sourceParagraphIdx >= 0 && !it.isTranslationIndicatorLine
        } ?: return null
        return TranslationPageAnchor(
            chapter.position,
            line.sourceParagraphIdx,
            line.isTranslation,
            line.displayParagraphOffset,
        )
    }

    /** 当前页第一条有内容的行在原文中的位置；无可用页时回退到阅读进度位置。 */

    internal fun captureVisibleSourcePosition(): Int {
        val chapter = ReadBook.curTextChapter
        if (chapter != null) {
            val page = chapter.getPage(ReadBook.durPageIndex)
            if (page != null) {
                // The source position is preferred, since with translations shown a line's display
                // position differs from its place in the source text.
                val line = page.lines.firstOrNull { !it.isTranslationIndicatorLine && it.charSize > 0 }
                if (line != null) {
                    val sourcePosition = line.sourceChapterPosition.takeIf { it >= 0 }
                    if (sourcePosition != null) return sourcePosition
                }
                return line?.chapterPosition ?: page.chapterPosition
            }
        }
        return ReadBook.durChapterPos
    }

    /**
     * Clears highlight flags without invalidating pages; the callers refresh the view themselves.
     */
    private fun clearAllHighlightDecorationsOnChapter(tc: TextChapter) {
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                for (column in line.columns) {
                    if (column is TextColumn && column.isHighlightDecoration) {
                        column.isHighlightDecoration = false
                        column.highlightTint = 0
                        column.isHighlightNote = false
                        column.highlightDecorationId = null
                    }
                }
            }
        }
    }

    /**
     * Only pages that actually had marks are invalidated, keeping the redraw small.
     */
    private fun clearTtsTokenHighlights(tc: TextChapter) {
        for (page in tc.pagesSnapshot()) {
            var changed = false
            for (line in page.lines) {
                for (column in line.columns) {
                    if (column is TextColumn && column.isTtsToken) {
                        column.isTtsToken = false
                        column.ttsTokenTint = 0
                        changed = true
                    }
                }
            }
            if (changed) page.invalidateAll()
        }
    }

    private fun clearTtsUtteranceHighlights(tc: TextChapter) {
        for (page in tc.pagesSnapshot()) {
            var changed = false
            for (line in page.lines) {
                for (column in line.columns) {
                    if (column is TextColumn && column.isTtsUtterance) {
                        column.isTtsUtterance = false
                        column.ttsUtteranceTint = 0
                        changed = true
                    }
                }
            }
            if (changed) page.invalidateAll()
        }
    }

    /**
     * Finishes the first layout: the chapter handed in is released if it is still the initial one,
     * then a refresh deferred during initialization runs, else a viewport check. Returns true when
     * a new relayout started.
     */
    internal fun completeInitialLayout(token: Long, chapter: TextChapter): Boolean {
        viewportState.finishInitialization(token)
        if (initialTextChapter === chapter) {
            initialTextChapter = null
        }
        if (pendingInitialStyleRefresh) {
            // 初始化期间被推迟的样式刷新在此补做
            pendingInitialStyleRefresh = false
            pendingTranslationPageAnchor = captureTranslationPageAnchor() ?: pendingTranslationPageAnchor
            applyStyleAndRefresh()
            return true
        }
        return refreshViewportIfNeeded()
    }

    /**
     * appliedSnapshot is the snapshot the first layout used; if the live snapshot has since
     * changed in a way that needs a relayout, one is scheduled now.
     */
    internal fun completeInitialRestore(appliedSnapshot: NativeTranslationSnapshot? = null) {
        initialContentChapter = null
        initialRestoreCompleted = true
        pendingTranslationSnapshot = null
        if (appliedSnapshot != null && requiresTranslationRelayout(appliedSnapshot, translationSnapshot)) {
            scheduleTranslationRelayout(translationSnapshot)
        }
    }

    /**
     * 将 Legado 高亮坐标转换为本章绘制长度。
     * 单行高亮直接使用其长度；多行高亮按首行在章节内容中的位置估算。
     */

    private fun computeLegacyHighlightPaintLength(content: String, chapterPos: Int, highlight: String): Int {
        if (!highlight.contains('\n')) return highlight.length
        // Line breaks followed by indentation collapse to a single newline before measuring.
        val cleaned = highlight.replace(Regex("\r?\n\\s*"), "\n")
        // A window slightly longer than the cleaned highlight, ten characters extra, is taken from
        // the highlight's position.
        val window =
                content.substring(
                        chapterPos,
                        java.lang.Math.min(cleaned.length + chapterPos + 10, content.length),
                )
        val firstLine = cleaned.substringBefore('\n')
        // If the first ten characters of the first line are not in the window, the cleaned length,
        // clipped to the content end, is used.
        if (window.indexOf(firstLine.take(10), 0) < 0) {
            return java.lang.Math.min(cleaned.length, content.length - chapterPos)
        }
        // Otherwise the length reaches the end of the first line's next occurrence. Example:
        // "Hello world\n  Next" at position 50, with "Hello world" found at 50, gives 11.
        val para = highlight.substringBefore('\n').trim()
        if (para.isNotEmpty()) {
            val j = content.indexOf(para, chapterPos)
            if (j >= 0) return j - chapterPos + para.length
        }
        return java.lang.Math.min(cleaned.length, content.length - chapterPos)
    }

    /**
     * A codec needs the chapter, its paragraph source table and its spine index; each missing
     * piece logs and yields null. TXT books never get one.
     */
    private fun createLocatorCodecForChapter(book: Book, chapterIndex: Int): NativeLocatorCodec? {
        if (isTxtBook) return null
        val chapter = allChapters?.getOrNull(chapterIndex) ?: run {
            Log.w("NativeBoot", "HighlightRender codec unavailable: chapter missing index=$chapterIndex")
            return null
        }
        val sourceTable = EpubFile.parseChapter(book, chapter)?.paragraphSourceTable ?: run {
            Log.w("NativeBoot", "HighlightRender codec unavailable: source table missing chapter=$chapterIndex")
            return null
        }
        val spineItemIndex = readiumPositionSpineIndexLookup?.getOrNull(chapterIndex)?.takeIf { it >= 0 } ?: run {
            Log.w("NativeBoot", "HighlightRender codec unavailable: spine index missing chapter=$chapterIndex")
            return null
        }
        return NativeLocatorCodec(
            publication,
            sourceTable.withSpineItemIndex(spineItemIndex),
        )
    }

    /**
     * A Highlight style has no tint here, so reapplyHighlightDecorationsOnChapter skips such
     * decorations.
     */
    private fun extractTint(decoration: Decoration): Int? {
        val style = decoration.style
        return when (style) {
            is Decoration.Style.Underline -> style.tint
            is Decoration.Style.Note -> style.tint
            else -> null
        }
    }

    /**
     * Builds a TTS locator for the sentence containing a chapter position: the position is clamped
     * into the text, the tokenizer's sentence is found, its leading whitespace dropped, and up to
     * 50 characters of context taken on each side.
     */
    private fun createSentenceLocator(
        textChapter: TextChapter,
        chapterIndex: Int,
        chapterPosition: Int,
        language: Language?,
    ): Locator? {
        val chapterText = textChapter.getContent()
        if (chapterText.isEmpty()) return null
        val clampedPosition = chapterPosition.coerceIn(0, chapterText.lastIndex)
        val sentenceRange = SentenceTokenizer(
            TextUnit.Sentence,
            language,
        ).tokenize(chapterText).firstOrNull { range ->
            clampedPosition in range
        } ?: return null
        val rawSentence = chapterText.substring(sentenceRange.first, sentenceRange.last + 1)
        val leadingTrimCount = rawSentence.length - rawSentence.trimStart().length
        val visibleStart = sentenceRange.first + leadingTrimCount
        val visibleEnd = sentenceRange.last + 1
        val sentence = chapterText.substring(visibleStart, visibleEnd)
        if (sentence.isBlank()) return null
        // The codec locator carries the CFI when one exists; otherwise the current locator is the
        // base, and only progression and text are replaced.
        val baseLocator = locatorCodec?.encode(chapterIndex, visibleStart) ?: _currentLocator.value
        return baseLocator.copy(
            locations = baseLocator.locations.copy(
                progression = visibleStart.toDouble() / chapterText.length.toDouble(),
            ),
            text = Locator.Text(
                before = chapterText.substring(
                    (visibleStart - 50).coerceAtLeast(0),
                    visibleStart,
                ),
                highlight = sentence,
                after = chapterText.substring(
                    visibleEnd,
                    (visibleEnd + 50).coerceAtMost(chapterText.length),
                ),
            ),
        )
    }
    /**
     * Book-level 0..1 progress from the chapter and page counters of `ReadBook`.
     */

    private fun currentContentProgress(): Double {
        // Example: 20 chapters, chapter 4, page 5 of 10 gives (4 + 0.5) / 20 = 0.225, clamped to
        // 0..1.
        val bookSize = ReadBook.chapterSize.coerceAtLeast(1)
        val chapter = ReadBook.curTextChapter
        val chapterSize = if (chapter != null) chapter.pageSize.coerceAtLeast(1) else 1
        val pageFraction = ReadBook.durPageIndex.coerceAtLeast(0).toDouble() / chapterSize
        val progress = (ReadBook.durChapterIndex + pageFraction) / bookSize
        return progress.coerceIn(0.0, 1.0)
    }

    /**
     * Scroll is reported only for page animation 3, the scroll mode.
     */
    private fun currentOverflow(): OverflowableNavigator.Overflow = CurrentOverflow(
        scroll = ReaderStyleConfig.pageAnim == 3,
        isOneHandedModeSupported = oneHandedModeSupported,
        isClickToPageSupported = clickToPageSupported,
    )
    /**
     * Builds the current locator from the reading position held by `ReadBook` and publishes it.
     */

    internal fun emitCurrentLocator() {
        // Do not publish a locator before the initial restore has completed.
        if (!initialRestoreCompleted) {
            return
        }
        // Read the current position from ReadBook.
        val book = ReadBook.book ?: return
        val curChapter = ReadBook.curTextChapter
        val chapterIndex = ReadBook.durChapterIndex
        val charStart = ReadBook.durChapterPos
        val pageInChapter = ReadBook.durPageIndex.coerceAtLeast(0)
        val chapterTotalPageSize = curChapter?.let {
            it.pageSize.coerceAtLeast(1)
        } ?: 1
        // A finished chapter divides by its real page count; an unfinished one uses the
        // controller's estimate but never fewer than the pages laid out. Example: page 3, 8 laid
        // out, estimate 12 gives 0.25.
        val chapterProgress = pageInChapter.toDouble() / run {
            if (curChapter?.isCompleted == true) {
                chapterTotalPageSize
            } else {
                chapterPageCount(chapterIndex).coerceAtLeast(chapterTotalPageSize)
            }
        }
        // A chapter without a URL falls back to the book URL, and an unparsable URL to the
        // placeholder.
        val urlStr = (curChapter?.chapter?.url?.takeUnless { it.isBlank() }) ?: book.bookUrl
        val urlObj = Url(urlStr) ?: Url("placeholder")!!
        // The end of the current page: the end of its source range when known, else its display
        // range, else the start offset itself.
        val charEnd = curChapter?.let {
            val currentPage = it.pages.getOrNull(
                ReadBook.durPageIndex.coerceIn(0, it.pages.lastIndex.coerceAtLeast(0)),
            )
            currentPage?.let(::sourceRangeOfPage)?.second
                ?: currentPage?.let { page -> page.chapterPosition + page.charSize }
        } ?: charStart
        // The ideographic space is trimmed along with ordinary whitespace.
        val chapterTitle = curChapter?.title?.trim { it.isWhitespace() || it == '\u3000' }
        // The codec for this chapter must be installed before the CFI is encoded below.
        if (!isTxtBook) installLocatorCodecForChapter(book, chapterIndex)
        val encodedFlat: Map<String, Any> = if (isTxtBook || curChapter == null) {
            emptyMap()
        } else {
            // The start moves to the first paragraph with text, so the saved CFI does not point at
            // a blank element.
            val visibleParagraphStart =
                advanceStartPosToVisibleParagraph(chapterIndex, charStart, charEnd)
            locatorCodec?.encodeProgressCfi(
                chapterIndex,
                visibleParagraphStart,
                charEnd,
            )?.let { otherLocationsForCfi(it) }.orEmpty()
        }
        if (!isTxtBook && encodedFlat.isEmpty()) {
            Log.w(
                "NativeBoot",
                "emitCurrentLocator missing standard CFI; current locator is not persistable",
            )
        }
        // TXT positions come from the chapter and offset; EPUB positions from the spine index and
        // chapter progression, and are null when the spine index is unknown.
        val readiumLocation = if (isTxtBook) {
            readiumLocationResolver.resolveTxt(chapterIndex, charStart)
        } else {
            val spineIndex = readiumPositionSpineIndexLookup
                ?.getOrNull(chapterIndex)
                ?.takeIf { it >= 0 }
            spineIndex?.let { readiumLocationResolver.resolveEpub(it, chapterProgress) }
        }
        val readiumPosition = readiumLocation?.position
        val totalChapters = onlineChapterSource?.chapterList?.chapters?.size
        // An online chapter counts as read to the end once the end of the current page reaches
        // the end of the chapter's text.
        val lastChapterReadComplete = onlineChapterSource != null &&
            curChapter != null && curChapter.getContent().isNotEmpty() &&
            charEnd >= curChapter.getContent().length
        // Online books take progress from the chapter count and whether the chapter end was
        // reached; others use Readium's total progression.
        val sourceTotalProgression = resolveNativeTotalProgression(
            onlineChapterCount = totalChapters,
            chapterIndex = chapterIndex,
            chapterProgression = chapterProgress,
            onlineChapterEndReached = lastChapterReadComplete,
            readiumTotalProgression = readiumLocation?.totalProgression,
        )
        // The translation page anchor is stored only while translation is on, so a restore can
        // return to the same paragraph and display mode.
        val translationExtras: Map<String, Any> = if (!translationSnapshot.enabled) {
            emptyMap()
        } else {
            captureTranslationPageAnchor()?.let { anchor ->
                mapOf(
                    "translationAnchorChapter" to anchor.chapterIndex,
                    "translationAnchorParagraph" to anchor.sourceParagraphIndex,
                    "translationAnchorOffset" to anchor.paragraphOffset,
                    "translationAnchorIsTranslation" to anchor.isTranslation,
                    "translationAnchorDisplayMode" to translationSnapshot.displayMode.name,
                )
            } ?: emptyMap()
        }
        // Online chapters get the HTML chapter's metadata and the chapter text length instead of
        // the translation anchor keys.
        val otherLocations = if (onlineChapterSource != null && curChapter != null) {
            encodedFlat + (curChapter.htmlChapter?.buildMetadata(charStart) ?: emptyMap()) +
                ("raldeVanTextLength" to curChapter.getContent().length)
        } else {
            encodedFlat + translationExtras
        }
        // NativeChapterLocations.write adds the chapter range; null means the range was rejected,
        // and nothing is published.
        val locations = NativeChapterLocations.write(
            Locator.Locations(
                progression = chapterProgress,
                position = readiumPosition,
                totalProgression = sourceTotalProgression,
                otherLocations = otherLocations,
            ),
            NativeChapterRange(chapterIndex, charStart, charEnd),
        )
        if (locations == null) {
            Log.e(
                "NativeBoot",
                "emitCurrentLocator invalid text position chapterIndex=$chapterIndex charStart=$charStart charEnd=$charEnd",
            )
            return
        }
        _currentLocator.value = Locator(
            href = urlObj,
            mediaType = MediaType.XHTML,
            title = chapterTitle,
            locations = locations,
        )
        // Only locators with a precise position become the saved restore point.
        if (mayPersistCurrentProgress(_currentLocator.value)) {
            lastRestorableLocator = _currentLocator.value
        }
        publishPageCountModelIfEligible(currentContentProgress())
    }

    /**
     * Checks the projected book size during exact pagination and gives up exact pagination when
     * the policy says it is too large.
     */
    internal fun enforceShortBookPageBudget(currentChapterPages: Int, chapterCount: Int) {
        if (!shortBookExactPaginationEnabled) return
        if (ShortBookExactPaginationPolicy.isProjectedPageCountEligible(currentChapterPages, chapterCount)) return
        fallBackFromShortBookExactPagination(
            "projected pages exceed budget: current=$currentChapterPages chapters=$chapterCount",
        )
    }

    /**
     * Estimates the source size of the book and of each chapter, used to apportion page counts.
     * Returns null when the sizes cannot be determined.
     */

    internal fun estimateReflowableSourceProfile(file: File, chapters: List<BookChapter>): ReflowableSourceProfile? {
        if (chapters.isEmpty()) return null
        if (isTxtBook) {
            // TXT chapters carry offsets into the source file.
            val totalBytes = file.length().coerceAtLeast(1L)
            val chapterBytes = LongArray(chapters.size) { index ->
                val chapter = chapters[index]
                val start = chapter.start?.coerceAtLeast(0L) ?: 0L
                val end = chapter.end ?: chapters.getOrNull(index + 1)?.start ?: totalBytes
                (end - start).coerceAtLeast(1L)
            }
            return ReflowableSourceProfile(totalBytes, chapterBytes)
        }
        // EPUB chapters are sized by the uncompressed size of their archive entries.
        return runCatching {
            // Archive entries are keyed by normalized path so chapter hrefs with encoded
            // characters or backslashes still match.
            ZipFile(file).use { zip ->
                val entriesByPath = zip.entries().iterator().asSequence()
                    .associateBy { normalizeArchiveEntryPath(it.name) }
                val chapterPaths = chapters.map { normalizeArchiveEntryPath(it.url.substringBefore('#')) }
                // Any chapter whose path cannot be named abandons the estimate, giving null.
                if (chapterPaths.any { it.isEmpty() }) return@use null
                // An exact path match is tried first, then a suffix match either way round; a
                // chapter matching no entry abandons the estimate.
                val chapterEntries = chapterPaths.map { path ->
                    entriesByPath[path]
                        ?: entriesByPath.entries.firstOrNull { (key, _) ->
                            key.endsWith("/$path") || path.endsWith("/$key")
                        }?.value
                        ?: return@use null
                }
                // An entry with an unknown size, reported as negative, also abandons it.
                if (chapterEntries.any { it.size < 0L }) return@use null
                // Chapters that share one archive entry split its size evenly.
                val chaptersPerPath = chapterPaths.groupingBy { it }.eachCount()
                // Example: two chapters in one 10,000-byte entry get 5,000 each.
                val chapterBytes = LongArray(chapters.size) { index ->
                    val sharing = chaptersPerPath[chapterPaths[index]]?.coerceAtLeast(1) ?: 1
                    (chapterEntries[index].size / sharing).coerceAtLeast(1L)
                }
                // The total counts each distinct entry once, so the shared 10,000-byte entry adds
                // 10,000, not 20,000.
                val totalBytes = chapterPaths.indices
                    .distinctBy { chapterPaths[it] }
                    .sumOf { chapterEntries[it].size.coerceAtLeast(1L) }
                ReflowableSourceProfile(totalBytes, chapterBytes)
            }
        }.onFailure {
            Log.w("NativeBoot", "pagination source size unavailable: ${it.message}")
        }.getOrNull()
    }

    /**
     * One-way switch off exact pagination; when the controller stops waiting for an exact
     * snapshot, collectors are told page counts changed.
     */
    internal fun fallBackFromShortBookExactPagination(reason: String) {
        if (!shortBookExactPaginationEnabled) return
        shortBookExactPaginationEnabled = false
        Log.w("NativeBoot", "short-book exact pagination fallback: $reason")
        if (stablePageCountController.disableExactSnapshotWait(currentContentProgress())) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }
    /**
     * Applies a pending jump to the last page of [tc]; returns true when the page index was set.
     */

    internal fun finalizePendingLandAtLastPage(tc: TextChapter): Boolean {
        if (!tc.pendingLandAtLastPage) return false
        // The flag is cleared even when the chapter is no longer current, so it cannot move a
        // later page.
        tc.pendingLandAtLastPage = false
        // Only land on the last page if this chapter is still the current one.
        if (ReadBook.curTextChapter !== tc) return false
        ReadBook.setPageIndex(tc.lastIndex)
        return true
    }

    /**
     * Counts both text and element children; an element matches when twice their combined count
     * equals the step. Example: children [text, p, text, div] put p at count 2 (step 4) and div at
     * count 4 (step 8).
     */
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
                    return node
                }
            }
        }
        return null
    }

    /**
     * Index of the first page with a line matching the anchor, or -1.
     */
    internal fun findTranslationAnchorPage(chapter: TextChapter, anchor: TranslationPageAnchor): Int {
        var index = 0
        for (page in chapter.pagesSnapshot()) {
            if (pageMatchesTranslationAnchor(page, anchor)) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Index of the first page showing a translation line of the coverage's start paragraph, or -1.
     */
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

    /**
     * Finds the page whose translation line of the start paragraph contains the start offset.
     * Example: a line at offset 40 with 20 characters covers [40, 60); offset 60 also matches when
     * that line ends the paragraph.
     */
    internal fun findTranslationDecorationPage(chapter: TextChapter, anchor: TranslationDecorationAnchor): Int {
        var index = 0
        for (page in chapter.pagesSnapshot()) {
            for (line in page.lines) {
                if (line.isTranslation && line.sourceParagraphIdx == anchor.startParagraphIndex) {
                    val lineStart = line.displayParagraphOffset
                    val lineEnd = (line.charSize).coerceAtLeast(1) + lineStart
                    val startOffset = anchor.startOffset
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
     * Checked in the order current, previous, next; chapters without pages are skipped.
     */
    private fun findTtsDecorationChapter(locator: Locator): TextChapter? =
        listOfNotNull(ReadBook.curTextChapter, ReadBook.prevTextChapter, ReadBook.nextTextChapter)
            .firstOrNull { it.pageSize > 0 && isLocatorInCurrentChapter(locator, it) }

    /**
     * True when a relayout has begun since the load started or the ReadView was replaced, making
     * the load's result stale.
     */
    internal fun generationChangedSinceInitialLoad(generation: Long, readingView: ReadView): Boolean =
        generation != currentChapterRelayoutGeneration.get() || readView !== readingView

    internal fun getTextChapterByIndex(chapterIndex: Int): TextChapter? =
        listOfNotNull(ReadBook.prevTextChapter, ReadBook.curTextChapter, ReadBook.nextTextChapter)
            .firstOrNull { it.position == chapterIndex }

    /**
     * Same chapter: the page is set directly. A neighbouring chapter within reach of the current
     * animation: it is animated. Anything else: ReadBook opens the chapter at the position.
     */
    internal fun goToResolvedHighlightPosition(chapterIndex: Int, chapterPos: Int, animated: Boolean) {
        val textChapter = getTextChapterByIndex(chapterIndex)
        if (chapterIndex == ReadBook.durChapterIndex && textChapter != null) {
            ReadBook.setPageIndex(textChapter.getPageIndexByCharIndex(chapterPos))
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return
        }
        if (turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated)) {
            return
        }
        ReadBook.openChapter(chapterIndex, chapterPos)
    }

    internal fun hasHighlightDecoration(tc: TextChapter): Boolean =
        tc.pagesSnapshot().any { page ->
            page.lines.any { line ->
                line.columns.any { it is TextColumn && it.isHighlightDecoration }
            }
        }

    /**
     * The lookahead chapter may be the same object as one of ReadBook's chapters, so entries are
     * kept once by identity.
     */
    private fun highlightDecorationCachedChapters(): List<TextChapter> {
        val chapters = ArrayList<TextChapter>()
        for (chapter in listOfNotNull(
            ReadBook.prevTextChapter,
            ReadBook.curTextChapter,
            ReadBook.nextTextChapter,
            lookaheadNextChapter
        )) {
            if (chapters.none { it === chapter }) {
                chapters.add(chapter)
            }
        }
        return chapters
    }

    /**
     * Opens the book and lays out its first chapter; the initialization token and relayout
     * generation are captured first so a later reload or relayout can make this run stale.
     */
    internal suspend fun initReadBookAndLoadFirstChapter(bookFilePath: String, readView: ReadView) {
        val initializationToken = viewportState.beginInitialization()
        initialTextChapter?.cancelLayout()
        initialTextChapter = null
        val relayoutGeneration = currentChapterRelayoutGeneration.get()
        var pendingChapter: TextChapter? = null
        val startedAt = SystemClock.elapsedRealtime()

        // Logs each stage with milliseconds since the open started.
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
                // The engine's book and chapters: an online source's catalogue, a TXT file's chapters
                // from its document, else one chapter per reading-order entry of the EPUB.
                val book = Book(bookUrl = bookFilePath, name = publication.metadata.title.orEmpty())
                isTxtBook = onlineChapterSource == null && bookFilePath.endsWith(".txt", true)
                val chapters = onlineChapterSource?.chapterList?.toBookChapters(book.bookUrl)
                    ?: if (isTxtBook) ReadiumBookChapters.readChapters(publication, book)
                    else publication.readingOrder.mapIndexed { i, link ->
                        BookChapter(url = link.href.toString(), title = link.title.orEmpty(), bookUrl = book.bookUrl, index = i)
                    }
                currentBook = book
                allChapters = chapters
                // TXT books have a search of their own, so no chapter search service is built for
                // them.
                if (!isTxtBook) nativeSearchService = chapterSearchService(chapters, book)
                // Locators of other chapters (bookmarks, notes) find their chapter by href.
                nativeChapterHrefIndex = HrefIndex.fromHrefs(chapters.map { it.url })
                // Each chapter maps to the spine item with the same index.
                readiumPositionSpineIndexLookup = IntArray(chapters.size) { it }
                if (onlineChapterSource != null) nativeTableOfContents = onlineCatalogToTableOfContents(chapters)
                // The start chapter and char position come from the initial locator (saved position),
                // else an online source's initial chapter.
                val startTarget = initialLocator?.let { nativePageLocatorTarget(it.locations.otherLocations, chapters.size) }
                val startChapterIndex = InitialLocatorResolver.resolve(
                    startTarget?.first ?: onlineChapterSource?.chapterList?.index, initialLocator?.locations?.totalProgression, chapters.size,
                ).chapterIndex
                // The view is prepared on the main thread before the chapter is laid out on IO.
                withContext(Dispatchers.Main) { loadFirstChapterView(initializationToken, book, chapters, startChapterIndex, readView) }
                val chapter = layoutChapter(book, chapters, startChapterIndex) ?: return@withContext
                pendingChapter = chapter
                // A relayout or new view that started meanwhile wins; this result is dropped.
                if (generationChangedSinceInitialLoad(relayoutGeneration, readView)) {
                    logOpenStage("stale", "token=$initializationToken")
                    return@withContext
                }
                applyInitialTextChapter(initializationToken, chapter)
                // The listener finishes the restore when layout reports pages, using the start
                // chapter, target offset, progression, token and generation captured here.
                chapter.setProgressListener(InitialLayoutListener(
                    Ref.BooleanRef(), pendingTranslationPageAnchor, this@NativeNavigatorFragment, false, readView,
                    startChapterIndex, startChapterIndex, !initialLocator?.text?.highlight.isNullOrEmpty(), chapter,
                    initialLocator, startTarget, null, initialLocator?.locations?.progression ?: 0.0,
                    initializationToken, relayoutGeneration, book, Ref.BooleanRef(), startedAt, chapters,
                    startTarget?.second, Ref.ObjectRef<NativeTranslationSnapshot?>().apply { element = translationSnapshot },
                ))
                logOpenStage("loaded", "path=$bookFilePath")
            }
        } catch (e: CancellationException) {
            pendingChapter?.cancelLayout()
            Log.d("NativeBoot", "initReadBook cancelled path=$bookFilePath")
            throw e
        } catch (e: Throwable) {
            AppLog.error("NativeNavigatorFragment initReadBook failed", e)
            Log.e("NativeBoot", "initReadBook EXCEPTION", e)
            reportInitialOnlineBookOpenFailure()
        }
    }

    /**
     * Returns the cached codec when it already belongs to this chapter; otherwise builds and
     * installs one, or returns null and leaves the old one.
     */
    internal fun installLocatorCodecForChapter(book: Book, chapterIndex: Int): NativeLocatorCodec? {
        if (isTxtBook) {
            return null
        }
        if (locatorCodecChapterIndex == chapterIndex) {
            return locatorCodec
        }
        val codec = createLocatorCodecForChapter(book, chapterIndex) ?: return null
        locatorCodec = codec
        locatorCodecChapterIndex = chapterIndex
        return codec
    }

    /**
     * Creates the selection controller once per view; a later call only rewires its adapter.
     * Without a view it releases the controller.
     */
    private fun installSelectionController() {
        val readView = readView
        val rootWrapper = rootWrapper
        if (readView != null && rootWrapper != null) {
            val controller = selectionController
            if (controller == null) {
                val created = NativeSelectionController(rootWrapper, readView, selectionAdapter)
                selectionController = created
                activeSelectionController = created
            } else {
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
        // A locator whose locations parse through NativeChapterLocations.read is judged only by
        // chapter index; the href checks below are skipped even when they would match.
        val parsed = NativeChapterLocations.read(locator.locations)
        if (parsed != null) {
            return parsed.chapterIndex == tc.position
        }
        // Either href containing the other counts as the same chapter.
        if (locatorHref == chapterUrl || chapterUrl.contains(locatorHref) || locatorHref.contains(chapterUrl)) {
            return true
        }
        if (!isTxtBook && locatorPositionMatchesChapter(locator.locations.position, tc.position)) {
            return true
        }
        // For TXT books a position naming another chapter rules it out; otherwise a matching book
        // URL, or any highlight or progression, counts as in the chapter.
        if (isTxtBook) {
            // Publication.Position is 1-based; TextChapter.position is 0-based.
            val position = locator.locations.position?.minus(1)?.takeIf { it >= 0 }
            if (position != null && position != tc.position) {
                return false
            }
            val bookUrl = ReadBook.book?.bookUrl
            if (bookUrl != null &&
                (locatorHref == bookUrl || locatorHref.contains(bookUrl) || bookUrl.contains(locatorHref))
            ) {
                return true
            }
            if (locator.text.highlight != null || locator.locations.progression != null) {
                return true
            }
        }
        return false
    }

    /**
     * A translation selection is visible only when translation is on for its target language and
     * both end paragraphs' translations still hash to the stored values with the offsets in range,
     * so edited translations drop old marks.
     */
    internal fun isTranslationDecorationVisible(anchor: TranslationDecorationAnchor): Boolean {
        if (!translationSnapshot.enabled ||
            !translationSnapshot.targetLanguage.equals(anchor.targetLanguage, ignoreCase = true)
        ) {
            return false
        }
        val startText = translationSnapshot.getParagraph(anchor.chapterIndex, anchor.startParagraphIndex)?.translation
            ?: return false
        val endText = translationSnapshot.getParagraph(anchor.chapterIndex, anchor.endParagraphIndex)?.translation
            ?: return false
        return sha256(startText) == anchor.startTextHash &&
            sha256(endText) == anchor.endTextHash &&
            anchor.startOffset <= startText.length &&
            anchor.endOffsetExclusive <= endText.length
    }

    /**
     * Relayouts run on IO under the mutex; coroutineScope waits for the block's children, so the
     * lock is held until all its work ends.
     */
    private fun launchCurrentChapterRelayout(block: suspend CoroutineScope.() -> Unit): Job {
        return lifecycleScope.launch(Dispatchers.IO) {
            currentChapterRelayoutMutex.withLock {
                coroutineScope(block)
            }
        }
    }

    /**
     * Loads one chapter's text, splits it into paragraphs, merges translations from the effective
     * snapshot, and starts asynchronous layout in layoutScope. Returns null when the index is out
     * of range, the text is missing, or the chapter is empty and skipEmptyContent is set.
     */
    internal suspend fun layoutChapter(
        book: Book,
        chapters: List<BookChapter>,
        chapterIndex: Int,
        skipEmptyContent: Boolean = false,
        onContentParsed: ((NativeLocatorCodec) -> Unit)? = null,
        translationSnapshotOverride: NativeTranslationSnapshot? = null,
        prepareInitialTranslation: Boolean = false,
        onTranslationPrepared: ((NativeTranslationSnapshot) -> Unit)? = null,
        layoutScope: CoroutineScope = lifecycleScope
    ): TextChapter? {
        if (chapterIndex < 0 || chapterIndex >= chapters.size) return null
        var bookChapter = chapters[chapterIndex]
        val translationRevision = translationSourceRevision.get()
        // Cached sources are reused only with an override snapshot and outside initial
        // preparation, and only for the same revision, book and chapter URL.
        val cachedTranslationSource = if (
            translationSnapshotOverride == null || prepareInitialTranslation
        ) {
            null
        } else {
            translationChapterSources[chapterIndex]?.takeIf { source ->
                source.revision == translationRevision &&
                    source.bookUrl == book.bookUrl &&
                    source.chapterUrl == bookChapter.url
            }
        }
        Log.d("NativeBoot", "layoutChapter[$chapterIndex] getContent title=${bookChapter.title} url=${bookChapter.url} isTxt=$isTxtBook")
        // Online content is fetched even on a cache hit, since its HTML chapter is needed for
        // layout.
        val onlineContent = onlineChapterSource?.getChapterContent(chapterIndex)
        val htmlChapter = onlineContent?.htmlChapter
        val rawLines: List<String> = cachedTranslationSource?.originalLines ?: run {
            val content = if (onlineChapterSource != null) {
                onlineContent?.textContent
            } else if (isTxtBook) {
                ChapterTextReader.getChapterText(book, bookChapter)
            } else {
                EpubFile.getContent(book, bookChapter)
            }
            Log.d(
                "NativeBoot",
                "layoutChapter[$chapterIndex] getContent returned len=${content?.length ?: -1}",
            )
            if (content == null) {
                Log.w("NativeBoot", "layoutChapter[$chapterIndex] getContent NULL → skip")
                return null
            }

            // Online chapters take their title from the catalogue.
            bookChapter = onlineChapterSource?.chapterList?.withChapterTitle(bookChapter) ?: bookChapter
            // A fresh codec for this chapter is handed to the caller, who may keep it for the
            // relayout.
            createLocatorCodecForChapter(book, chapterIndex)?.let { onContentParsed?.invoke(it) }

            val zeroLengthSlice = bookChapter.start != null && bookChapter.end != null &&
                bookChapter.start == bookChapter.end
            when {
                htmlChapter != null -> {
                    htmlChapter.lines.toMutableList()
                }
                isTxtBook -> {
                    val txtProcessor = ChapterTextSplitter.forBook(book)
                    val includeTitle = shouldIncludeTxtChapterTitle(
                        onlineChapterSource != null,
                        bookChapter.isGeneratedWithoutPattern,
                        zeroLengthSlice,
                    )
                    // TXT chapters are split by the book's paragraph rules; text before the
                    // chapter title is put back in front.
                    txtProcessor.splitIntoParagraphs(book, bookChapter, content, includeTitle).toMutableList()
                        .also { if (bookChapter.beforeTitleContent.isNotBlank()) it.add(0, bookChapter.beforeTitleContent) }
                }
                else -> mutableListOf<String>().also {
                    content.split("\n").forEach { line ->
                        val t = line.trim(' ', '\t', '\r')
                        if (t.isNotEmpty()) it.add(t)
                    }
                }
            }
        }
        val displayTitle = bookChapter.title
        if (skipEmptyContent && rawLines.isEmpty()) {
            Log.d("NativeBoot", "layoutChapter[$chapterIndex] has no visible content → skip")
            return null
        }
        val metadataStartedAt = SystemClock.elapsedRealtime()
        // Snapshot precedence: the override, then the host hook, then the fragment's own snapshot.
        val transform = translationSnapshotOverride
            ?: onTranslationLayoutSnapshot?.invoke()
            ?: translationSnapshot
        currentCoroutineContext().ensureActive()
        // With translation off the per-chapter translation caches are dropped and the plain lines
        // are laid out directly.
        if (!transform.enabled) {
            translationParagraphsByChapter.remove(chapterIndex)
            translationChapterSources.remove(chapterIndex)
            preparedTranslationLanguagesByChapter.remove(chapterIndex)
            onTranslationPrepared?.invoke(transform)
            val elapsedMs = SystemClock.elapsedRealtime() - metadataStartedAt
            Log.d(
                "NativeBoot",
                "chapterMetadata chapter=$chapterIndex translation=false paragraphs=" +
                    "${rawLines.size} elapsedMs=$elapsedMs",
            )
            return ChapterProvider.getTextChapterAsync(
                layoutScope,
                book,
                bookChapter,
                displayTitle,
                ChapterContent(false, rawLines),
                chapters.size,
            )
        }

        val originalLines = cachedTranslationSource?.originalLines ?: rawLines.toList()
        // Paragraph text is normalized: HTML paragraphs by HtmlChapter, others by collapsing
        // whitespace runs into single spaces.
        val paragraphTexts = cachedTranslationSource?.paragraphs?.map { it.text }
            ?: originalLines.map { line ->
                if (htmlChapter != null) {
                    HtmlChapter.normalizeParagraph(line)
                } else {
                    TextPatterns.whitespacePattern.toRegex().replace(line, " ")
                }
            }
        // Paragraph source entries come from the HTML chapter, or from the parsed EPUB chapter
        // when nothing is cached; TXT books have none.
        val sourceEntries = if (htmlChapter != null) {
            htmlChapter.parsedChapter.paragraphSourceTable?.entriesForChapter(chapterIndex)
        } else if (!isTxtBook && cachedTranslationSource == null) {
            EpubFile.getParsedChapter(book, bookChapter)?.paragraphSourceTable?.entriesForChapter(chapterIndex)
        } else {
            null
        }
        val codec = if (!isTxtBook && cachedTranslationSource == null) {
            createLocatorCodecForChapter(book, chapterIndex)
        } else {
            null
        }
        // Length of the list marker rendered in front of each paragraph.
        val markerLengths: List<Int> = if (cachedTranslationSource != null) {
            emptyList()
        } else {
            // Source entries give the marker length directly; EPUB paragraphs otherwise render
            // their list context's marker; TXT paragraphs have none.
            paragraphTexts.indices.map { paragraphIndex ->
                val entry = sourceEntries?.getOrNull(paragraphIndex)
                when {
                    entry != null -> entry.markerLength
                    !isTxtBook -> ReaderEngineState.listContextTable
                        ?.find(chapterIndex, paragraphIndex)
                        ?.let { ListMarkerRenderer.renderMarker(it) }
                        ?.length ?: 0
                    else -> 0
                }
            }
        }
        // Offsets come from source entries for non-HTML chapters, else run on from the previous
        // paragraph: offset + marker + text length + 1 for the newline. Example: marker 2 and text
        // 10 at offset 0 put the next paragraph at 13.
        var nextOffset = 0
        val paragraphOffsets = cachedTranslationSource?.paragraphs?.map { it.sourceOffset }
            ?: paragraphTexts.mapIndexed { paragraphIndex, text ->
                val offset = sourceEntries?.getOrNull(paragraphIndex)?.sourceOffset
                    ?.takeIf { htmlChapter == null }
                    ?: nextOffset
                nextOffset = offset + markerLengths[paragraphIndex] + text.length + 1
                offset
            }
        val paragraphs: List<TranslationParagraph> = cachedTranslationSource?.paragraphs
            ?: paragraphTexts.mapIndexed { paragraphIndex, text ->
                currentCoroutineContext().ensureActive()
                val offset = paragraphOffsets[paragraphIndex]
                // A paragraph whose whole trimmed text is a table placeholder gets the table with
                // that id from the session.
                val table = TablePlaceholders.getTablePattern().matcher(text.trim())
                    .takeIf { it.matches() }
                    ?.group(1)
                    ?.toIntOrNull()
                    ?.let { tableId ->
                        NativeBookSession.tables?.find(chapterIndex, tableId)
                            ?.let { buildTranslationTable(tableId, it) }
                    }
                // The paragraph location: "txt:<chapter start>:<offset>" for TXT, else the codec's
                // CFI, else the chapter URL with a paragraph index.
                val locator = if (isTxtBook) {
                    "txt:${bookChapter.start ?: chapterIndex.toLong()}:$offset"
                } else {
                    codec?.encodeToCfi(chapterIndex, offset) ?: "${bookChapter.url}#paragraph=$paragraphIndex"
                }
                // Style spans start after the list marker, so the offset passed is marker length
                // plus paragraph offset.
                val spans = if (isTxtBook) {
                    emptyList()
                } else {
                    val session = NativeBookSession
                    spansForParagraph(
                        chapterIndex,
                        markerLengths[paragraphIndex] + offset,
                        text.length,
                        session.styleRules,
                        session.styleOverrides,
                    )
                }
                val untranslatable = sourceEntries?.getOrNull(paragraphIndex)?.isUntranslatable == true
                TranslationParagraph(chapterIndex, paragraphIndex, locator, text, offset, spans, table, untranslatable)
            }
        val buildFinishedAt = SystemClock.elapsedRealtime()
        val targetLanguages = transform.sourceLanguage to transform.targetLanguage
        // Preparation is skipped when the chapter was already prepared for the same language pair,
        // unless initial preparation is forced.
        val preparedSnapshot = if (
            !prepareInitialTranslation && preparedTranslationLanguagesByChapter[chapterIndex] == targetLanguages
        ) {
            null
        } else {
            onPrepareInitialTranslationChapter?.invoke(paragraphs, transform)
        }
        currentCoroutineContext().ensureActive()
        val cacheElapsedMs = SystemClock.elapsedRealtime() - buildFinishedAt
        val effectiveSnapshot = preparedSnapshot ?: transform
        // A prepared snapshot becomes the fragment's snapshot on the main thread, but only when no
        // override was given.
        if (preparedSnapshot != null && translationSnapshotOverride == null) {
            withContext(Dispatchers.Main.immediate) {
                translationSnapshot = effectiveSnapshot
            }
        }
        if (preparedSnapshot != null) {
            preparedTranslationLanguagesByChapter[chapterIndex] = targetLanguages
        }
        // Paragraphs are cached only for retained chapters, then the cache is trimmed to that set.
        if (retainedTranslationChapterIndices().contains(chapterIndex)) {
            translationParagraphsByChapter[chapterIndex] = paragraphs
        } else {
            translationParagraphsByChapter.remove(chapterIndex)
        }
        trimTranslationChapterCache()
        onTranslationPrepared?.invoke(effectiveSnapshot)

        val displayLines = ArrayList<String>(originalLines.size)
        val paragraphLayouts = ArrayList<BookParagraphMetadata>(originalLines.size)
        originalLines.forEachIndexed { paragraphIndex, line ->
            val translation = effectiveSnapshot.getParagraph(chapterIndex, paragraphIndex)
            val sourceOffset = paragraphOffsets[paragraphIndex]
            val sourceLength = paragraphTexts[paragraphIndex].length
            val text = paragraphTexts[paragraphIndex]
            val paragraph = paragraphs[paragraphIndex]
            val table = paragraph.table
            // A paragraph is worth translating when it has a letter or digit outside
            // verbatim or hidden spans and is no table or svg placeholder.
            val translatable = if (paragraph.isUntranslatable) {
                false
            } else if (table == null) {
                text.indices.any { c ->
                    Character.isLetterOrDigit(text[c]) &&
                        paragraph.spans.none { span ->
                            c < span.end && span.start <= c &&
                                span.style?.let { it.isVerbatim() || it.isHidden() } == true
                        }
                } && !text.contains("<rdy-table") && !text.contains("<rdy-svg")
            } else {
                table.parts.any { part -> part.text.any { Character.isLetterOrDigit(it) } }
            }
            val status = translation?.status ?: NativeTranslationStatus.ORIGINAL
            val translatedText = translation?.translation ?: ""
            // A translated table keeps the source line and carries the translated table; it counts
            // as translation only in translation-only mode.
            if (effectiveSnapshot.enabled && status == NativeTranslationStatus.SUCCESS && table != null &&
                translation?.translatedTable != null
            ) {
                displayLines.add(line)
                paragraphLayouts.add(
                    BookParagraphMetadata(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        isTranslation = effectiveSnapshot.displayMode == NativeTranslationDisplayMode.TRANSLATION_ONLY,
                        translatedTable = translation.translatedTable,
                        showTranslationIndicator = false,
                        translationStatus = status,
                    ),
                )
            } else if (effectiveSnapshot.enabled && status == NativeTranslationStatus.SUCCESS &&
                effectiveSnapshot.displayMode == NativeTranslationDisplayMode.TRANSLATION_ONLY
            ) {
                // Translation-only mode shows the translated text in place of the source.
                displayLines.add(translatedText)
                paragraphLayouts.add(
                    BookParagraphMetadata(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        isTranslation = true,
                        translationFormatSpans = translation?.formatSpans ?: emptyList(),
                        showTranslationIndicator = false,
                        translationStatus = status,
                    ),
                )
            } else if (effectiveSnapshot.enabled && status == NativeTranslationStatus.SUCCESS) {
                // Bilingual mode shows the source line with the translation attached to it.
                displayLines.add(line)
                paragraphLayouts.add(
                    BookParagraphMetadata(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        translationText = translatedText,
                        translationFormatSpans = translation?.formatSpans ?: emptyList(),
                        showTranslationIndicator = false,
                        translationStatus = status,
                    ),
                )
            } else {
                // Untranslated paragraphs show the source; the indicator appears only when
                // translation is on and the paragraph is translatable.
                displayLines.add(line)
                paragraphLayouts.add(
                    BookParagraphMetadata(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        showTranslationIndicator = effectiveSnapshot.enabled && translatable,
                        translationStatus = if (effectiveSnapshot.enabled) status else NativeTranslationStatus.ORIGINAL,
                        errorMessage = null,
                    ),
                )
            }
        }
        val chapterContent = ChapterContent(false, displayLines, paragraphLayouts, htmlChapter)
        Log.d(
            "NativeBoot",
            "chapterMetadata chapter=$chapterIndex translation=true paragraphs=${originalLines.size}" +
                " buildMs=${buildFinishedAt - metadataStartedAt} cacheMs=$cacheElapsedMs" +
                " elapsedMs=${SystemClock.elapsedRealtime() - metadataStartedAt}",
        )
        Log.d(
            "NativeBoot",
            "layoutChapter[$chapterIndex] calling getTextChapterAsync title=${bookChapter.title} lines=${displayLines.size}",
        )
        val chapterPage = ChapterProvider.getTextChapterAsync(
            layoutScope,
            book,
            bookChapter,
            displayTitle,
            chapterContent,
            chapters.size,
        )
        // HTML chapters use their own source text; others build one where each paragraph sits at
        // its offset.
        if (htmlChapter != null) {
            chapterPage.installTranslationSource(
                htmlChapter.sourceContent,
                paragraphTexts.mapIndexed { paragraphIndex, text ->
                    paragraphOffsets[paragraphIndex] until paragraphOffsets[paragraphIndex] + text.length
                },
            )
        } else if (effectiveSnapshot.enabled) {
            // Newlines pad up to each paragraph's offset. Example: offsets 0 and 13 with a
            // 10-character first paragraph give the text, three newlines, then the second
            // paragraph.
            val sourceContent = cachedTranslationSource?.sourceContent ?: buildString {
                paragraphTexts.forEachIndexed { paragraphIndex, text ->
                    val start = paragraphOffsets[paragraphIndex].coerceAtLeast(0)
                    while (length < start) append('\n')
                    append(text)
                }
            }
            val sourceRanges = cachedTranslationSource?.sourceRanges
                ?: paragraphTexts.mapIndexed { paragraphIndex, text ->
                    val start = paragraphOffsets[paragraphIndex].coerceAtLeast(0)
                    // Ranges are inclusive; an empty paragraph gets start..start.
                    IntRange(start, (text.length + start - 1).coerceAtLeast(start))
                }
            chapterPage.installTranslationSource(sourceContent, sourceRanges)
            currentCoroutineContext().ensureActive()
            // The source is cached only if no style refresh bumped the revision meanwhile and the
            // chapter is still retained.
            if (translationRevision == translationSourceRevision.get() &&
                retainedTranslationChapterIndices().contains(chapterIndex)
            ) {
                translationChapterSources[chapterIndex] = cachedTranslationSource ?: TranslationChapterSource(
                    translationRevision,
                    book.bookUrl,
                    bookChapter.url,
                    originalLines,
                    paragraphs,
                    sourceContent,
                    sourceRanges,
                )
            }
        }
        Log.d(
            "NativeBoot",
            "layoutChapter[$chapterIndex] getTextChapterAsync returned tc hash=" +
                "${System.identityHashCode(chapterPage)} — waiting layout",
        )
        return chapterPage
    }

    /**
     * Used when the system recreates the fragment; the real publication is set by the host
     * afterwards.
     */
    constructor() : this(Publication(Manifest(metadata = Metadata(DUMMY_PUBLICATION_IDENTIFIER))))

    /**
     * Lays out a chapter and suspends until its first page or the whole layout is done, whichever
     * comes first; the isActive check keeps a second report from resuming twice, and cancellation
     * removes the listener.
     */
    internal suspend fun layoutChapterAndAwait(
        book: Book,
        chapters: List<BookChapter>,
        chapterIndex: Int,
    ): TextChapter? {
        val textChapter = layoutChapter(book, chapters, chapterIndex) ?: return null
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { textChapter.setProgressListener(null) }
            textChapter.setProgressListener(object : ContentTextView.ProgressListener {
                override fun onLayoutPageCompleted(index: Int, page: TextPage) {
                    if (index == 0 && cont.isActive) {
                        cont.resume(textChapter)
                    }
                }

                override fun onLayoutCompleted() {
                    if (cont.isActive) {
                        cont.resume(textChapter)
                    }
                }
            })
        }
    }

    /**
     * 高亮在章节内容中的位置：优先取 Locator 中记录的章节内位置，否则由 codec 解码。
     */

    internal fun locateHighlightInChapter(
        content: String,
        locator: Locator,
        expectedChapterIndex: Int? = null,
        codec: NativeLocatorCodec? = locatorCodec,
    ): Int {
        // The stored chapter range gives (chapter, offset); otherwise the codec decodes the
        // locator; either result is checked against the content length and expected chapter.
        val chapterPosition = NativeChapterLocations.read(locator.locations)
        val charRange = chapterPosition
            ?.let { it.chapterIndex to it.startOffset }
            ?: if (codec != null) codec.decode(locator) else null
        return resolveHighlightChapterPosition(content.length, expectedChapterIndex, charRange)
    }

    /**
     * 按章节内序号（文本出现次数）+ 前文消歧在页面文本中定位搜索结果。
     *
     * @param content 页面完整文本
     * @param textBefore 前文
     * @param query 搜索关键词
     * @param ordinalInHref 组内文本出现次数（0-indexed），用于定位同页重复结果
     */

    private fun locateSearchHit(
        content: String,
        textBefore: String,
        query: String,
        ordinalInHref: Int,
    ): Int {
        // 第一优先级：按 ordinalInHref 跳过前面的出现
        if (ordinalInHref >= 0) {
            // Example: query "cat" with ordinal 2 in "cat cat cat" returns 8; an ordinal beyond
            // the last occurrence falls through to the text-before check.
            var pos = content.indexOf(query)
            var count = 0
            while (pos >= 0 && count < ordinalInHref) {
                pos = content.indexOf(query, pos + query.length)
                count++
            }
            if (pos >= 0) {
                return pos
            }
        }

        // 第二优先级：前文消歧
        if (textBefore.isNotEmpty()) {
            val compoundPos = content.indexOf(textBefore + query)
            if (compoundPos >= 0) {
                return compoundPos + textBefore.length
            }
        }
        // 第三优先级：首次出现（兜底）
        return content.indexOf(query)
    }

    /**
     * TTS 高亮定位：按优先级寻找高亮文本在当前内容中的位置。
     *
     * 定位优先级：
     *   1. 内容快照变化后的位置换算
     *   2. charOffsetInChapter 在当前内容中验证
     *   3. progression × content.length → 估算位置（允许前偏 1），再向后搜索
     *   4. locateHighlightInChapter 兜底
     */

    private fun locateTtsHighlightInChapter(
        content: String,
        locator: Locator,
    ): Int {
        val text = locator.text.highlight
        if (text == null || text.isEmpty()) return -1

        val snapshotTotal =
            (locator.locations.otherLocations["raldeVanTextLength"] as? Number)?.toInt()
        val snapshotMatched = resolveChangedSnapshotTtsPosition(
            content,
            snapshotTotal,
            locator.text.before,
            text,
            locator.text.after,
            locator.locations.progression,
        )
        // A position from a changed text snapshot wins over all other hints.
        snapshotMatched?.let { return it.toInt() }

        val charOffset = (locator.locations.otherLocations["charOffsetInChapter"] as? Number)?.toInt()
        if (charOffset != null && charOffset >= 0) {
            val end = charOffset + text.length
            if (end <= content.length && content.startsWith(text, charOffset)) {
                return charOffset
            }
        }

        val totalProg = locator.locations.progression
        if (totalProg != null && content.isNotEmpty()) {
            // Example: progression 0.5 in 1000 characters estimates 500; 500 and 499 are checked,
            // then the text is searched from 500 onward.
            val estimated = (totalProg * content.length).toInt()
                .let { it.coerceIn(0, content.length - 1) }
            val endEst = estimated + text.length
            if (endEst <= content.length && content.startsWith(text, estimated)) {
                return estimated
            }
            // 允许前后偏差 1
            val before = (estimated - 1).coerceAtLeast(0)
            if (before + text.length <= content.length && content.startsWith(text, before)) {
                return before
            }
            // 在估算位置之后找 text
            val offset = content.indexOf(text, estimated)
            if (offset >= 0) return offset
        }

        return locateHighlightInChapter(content, locator)
    }

    /**
     * Builds a minimal locator with the book URL and a chapter range without an end, used as the
     * footnote jump target.
     */
    private fun locatorFromChapterPos(chapterIndex: Int, chapterPos: Int): Locator {
        val book = ReadBook.book
        val safeBookUrl = book?.bookUrl?.takeIf { it.isNotBlank() } ?: "placeholder"
        val base = Url(safeBookUrl) ?: Url("placeholder")!!
        val baseLocs = Locator.Locations()
        val locations = NativeChapterLocations.write(
            baseLocs,
            NativeChapterRange(chapterIndex, chapterPos, null),
        ) ?: baseLocs
        return Locator(
            href = base,
            mediaType = MediaType.XHTML,
            locations = locations
        )
    }

    private fun markSearchResultColumns(
        newPage: TextPage,
        pos: Int,
        queryLen: Int,
        allPages: List<TextPage>,
        pageIndex: Int,
    ) {
        // Marks the columns of a page that fall inside [pos, pos + length); title and translation
        // lines are skipped.
        val posEnd = pos + queryLen
        // 遍历 newPage 的 TextLine，将搜索命中的 TextColumn 标记
        for (line in newPage.lines) {
            if (line.isTitle || line.isTranslation) continue
            val lineStart = line.sourceChapterPosition.takeIf { it >= 0 } ?: line.chapterPosition
            val lineText = line.text
            val lineEnd = lineStart + lineText.length
            // 跳过不与高亮范围重叠的行
            if (lineEnd <= pos || lineStart >= posEnd) continue
            // 遍历该行的 TextColumn，在行文本中依次查找其字符
            var findStart = 0
            for (column in line.columns) {
                if (column !is TextColumn) continue
                val charData = column.charData
                // Columns are found in order in the line text, starting after the previous match,
                // so repeated characters map to the right places. Example: line at 100 with
                // "abab", hit [102, 104) marks the third and fourth columns.
                val colPos = lineText.indexOf(charData, findStart)
                if (colPos < 0) continue
                val absPos = lineStart + colPos
                if (absPos >= pos && absPos < posEnd) {
                    column.isSearchResult = true
                    (newPage.searchResult as HashSet<BaseColumn>).add(column)
                }
                findStart = colPos + charData.length
            }
        }
    }

    /** URL 解码（失败时保留原值），统一为正斜杠，去掉首尾空白与末尾斜杠。 */

    private fun normalizeArchiveEntryPath(rawPath: String): String {
        // URLDecoder also turns '+' into a space; a decode failure keeps the raw path. Example:
        // "OEBPS%2Ftext\\ch1.xhtml/" becomes "OEBPS/text/ch1.xhtml".
        fun decode(path: String): String =
            runCatching { URLDecoder.decode(path, Charsets.UTF_8.name()) }.getOrDefault(path)

        val decoded = decode(rawPath)
        val normalizedSlashes = decoded.replace('\\', '/')
        val collapsed = normalizedSlashes.trim()
        return collapsed.trimEnd('/')
    }

    /** 通知所有输入监听器（遍历副本） */

    private fun notifyInputListeners(fragment: NativeNavigatorFragment) {
        // A copy is iterated so a listener may remove itself while being notified.
        fragment.inputListeners.toList().forEach { it.onInput() }
    }

    /**
     * Flags a vertical drag once per gesture in scroll mode when it passes the touch slop and is
     * more vertical than horizontal; it always returns false so the event keeps going.
     */
    private fun handleScrollTouch(
        startX: Ref.FloatRef,
        startY: Ref.FloatRef,
        isScrolling: Ref.BooleanRef,
        view: ReadView,
        touchSlop: Int,
        fragment: NativeNavigatorFragment,
        v: View,
        event: MotionEvent,
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.x
                startY.element = event.y
                isScrolling.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isScrolling.element && view.isScrollMode() && !view.isAnimating()) {
                    val dx = abs(event.x - startX.element)
                    val dy = abs(event.y - startY.element)
                    if (dy > touchSlop && dy > dx) {
                        isScrolling.element = true
                        fragment.updateTranslationScrollState(true)
                        fragment.onUserVerticalScroll?.invoke()
                    }
                }
            }
        }
        return false
    }

    private fun isMenuOrSelectionVisible(fragment: NativeNavigatorFragment): Boolean {
        return fragment.menuExpandedProvider?.invoke() == true ||
            fragment.selectionMenuVisibleProvider?.invoke() == true
    }

    private fun isPointOnCurPage(view: ReadView, x: Float, y: Float): Boolean =
        view.curPage.isHit(x, y)

    private fun notifyTouchStateChanged(fragment: NativeNavigatorFragment, isDown: Boolean) {
        fragment.onUserTouchStateChanged?.invoke(isDown)
    }

    private fun requestMenuToggle(fragment: NativeNavigatorFragment) {
        Log.d("NativeBoot", "TouchInterceptingFrameLayout onIntercepted → onMenuToggleRequested")
        fragment.onMenuToggleRequested?.invoke()
    }

    /**
     * Decides how a tapped link is handled: the anchor table and repeated-footnote checks apply
     * only to FootnotePopup links, and the decision comes from resolveFootnotePopupDispatch.
     */
    private fun onLinkClicked(
        fragment: NativeNavigatorFragment,
        linkType: LinkType,
        href: String?,
        chapterIndex: Int,
        altText: String?,
    ) {
        if (href == null) return
        val decision = ReaderEngineState
        val table = decision.anchorTable
        val hasResolution = linkType == LinkType.FootnotePopup &&
            table?.resolve(ReadBook.durChapterIndex, href, linkType) != null
        val isDuplicate = linkType == LinkType.FootnotePopup &&
            decision.isRepeatedFootnoteLink(ReadBook.durChapterIndex, href)
        val dispatch = resolveFootnotePopupDispatch(
            linkType,
            fragment.footnoteForceMode,
            hasResolution,
            altText,
            isDuplicate,
        )
        when (dispatch) {
            // ALT_FALLBACK is chosen only when the alternative text is non-blank, so the non-null
            // assertion holds.
            FootnotePopupDispatch.ALT_FALLBACK -> {
                // 以 altText 作为脚注内容弹出
                fragment.listener?.onFootnoteActivated(
                    FootnoteContent(altText!!, null, href),
                    Rect(),
                )
            }
            FootnotePopupDispatch.TABLE_HIT, FootnotePopupDispatch.DEFAULT -> {
                fragment.dispatchLinkClick(table, linkType, href, ReadBook.durChapterIndex, Rect())
            }
        }
    }

    /**
     * Reports the current locator with the decoration id, not the decoration's own locator.
     */
    private fun onDecorationClicked(fragment: NativeNavigatorFragment, id: String, rect: Rect) {
        val locator = fragment.currentLocator.value
        fragment.listener?.onDecorationActivated(id, locator, rect)
    }

    private fun onTranslationRetry(fragment: NativeNavigatorFragment, batchId: String) {
        fragment.onTranslationRetryRequested?.invoke(batchId)
    }

    private fun getTranslationParagraph(fragment: NativeNavigatorFragment, chapterIndex: Int, paragraphIndex: Int): TranslationParagraphState? {
        return fragment.translationSnapshot.getParagraph(chapterIndex, paragraphIndex)
    }

    private fun onFootnoteRouted(
        fragment: NativeNavigatorFragment,
        chapterIdx: Int,
        paragraphIdx: Int,
        entry: FootnoteRouteEntry,
        anchorRect: Rect,
    ) {
        // The footnote popup appears only when the paragraph text could be found; its source href
        // is left empty.
        val html = fragment.buildRoutedFootnoteHtml(chapterIdx, paragraphIdx, entry)
        if (html.isNotBlank()) {
            fragment.listener?.onFootnoteActivated(
                FootnoteContent(
                    html,
                    null,
                    ""
                ),
                anchorRect
            )
        }
    }

    /**
     * Catalogue updates are applied on the main thread by posting to the view.
     */
    private fun postOnlineCatalogUpdate(view: View, fragment: NativeNavigatorFragment) {
        view.post { fragment.applyOnlineCatalogUpdate() }
    }

    /**
     * Toggles a details block's open state, syncs the chapter cache so its text reflects it, then
     * relayouts on the main thread.
     */
    private fun onDetailsToggled(
        fragment: NativeNavigatorFragment,
        view: View,
        chapterIdx: Int,
        detailsIdx: Int,
        defaultOpen: Boolean,
    ) {
        val nowOpen = DetailsOpenState.toggle(chapterIdx, detailsIdx, defaultOpen)
        val currentBook = fragment.currentBook
        if (currentBook != null) {
            fragment.allChapters?.getOrNull(chapterIdx)?.let {
                EpubFile.syncChapterCache(currentBook, it)
            }
        }
        Log.d("NativeBoot", "details toggled chapterIdx=$chapterIdx "
            + "detailsIdx=$detailsIdx defaultOpen=$defaultOpen → nowOpen=$nowOpen")
        // 刷新须在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fragment.applyStyleAndRefresh()
        } else {
            view.post { fragment.applyStyleAndRefresh() }
        }
    }

    /** An EPUB or a web book is searched in its chapters' text (a TXT book's document has a search of its own). */
    private fun chapterSearchService(chapters: List<BookChapter>, book: Book) = NativeSearchService(TextExtractor(publication,
        if (onlineChapterSource != null) BookChapterTextProvider(chapters, this, book) else EpubTextProvider(this, chapters, book)),
        { chapters.getOrNull(it)?.title }, { i -> chapters.getOrNull(i)?.let { Url(it.url) } }, MediaType.XHTML)

    /** 将在线章节目录转换为目录 Link 列表；章节 URL 无效时使用占位 URL */

    private fun onlineCatalogToTableOfContents(chapters: List<BookChapter>): List<Link> =
        chapters.map { chapter ->
            val url = Url(chapter.url) ?: Url("placeholder")!!
            Link(url, title = chapter.title)
        }

    internal fun openOnlineChapter(
        index: Int,
        position: Int,
        success: () -> Unit
    ) {
        val view = readView ?: return
        // Chapter switching mutates view and ReadBook state, so calls from other threads are
        // reposted to the main looper and rerun there with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post { openOnlineChapter(index, position, success) }
            return
        }
        val chapterUrl = allChapters?.getOrNull(index)?.url ?: return

        // 触发跨章前取消旧 relayout
        cancelCurrentChapterRelayout()

        // Created once and reused. Its commit checks the book and chapter URL still match,
        // installs the chapter in ReadBook, records its pages, lands on a pending TOC fragment's
        // anchor or the target offset, clears pending jumps and the codec, reapplies search and
        // TTS marks, then publishes the locator and preloads.
        val navigation = onlineChapterNavigation ?: OnlineChapterNavigation(
            scope = lifecycleScope,
            loader = { chapterIndex ->
                withContext(Dispatchers.IO) {
                    loadOnlineChapter(chapterIndex)
                }
            },
            commit = { chapterIndex, targetPage, chapter ->
                val book = ReadBook.book
                check(book?.bookUrl == currentBook?.bookUrl)
                val targetChapterUrl = allChapters?.getOrNull(chapterIndex)?.url
                check(targetChapterUrl == chapter.chapter.url)
                val readBookHolder = ReadBook
                readBookHolder.resetFenviRia()
                readBookHolder.setChapterIndex(chapterIndex)
                readBookHolder.setCurrentChapter(chapter)
                recordChapterPages(chapterIndex, chapter.pageSize)
                val tocCharOffset = pendingTocFragment?.let { chapter.htmlChapter?.tables?.rawAnchors?.get(it) }
                val targetPageIdx = chapter.getPageIndexByCharIndex(tocCharOffset ?: targetPage)
                readBookHolder.setPageIndex(targetPageIdx.coerceAtLeast(0))
                pendingTocFragment = null
                pendingCharOffsetJump = null
                locatorCodec = null
                locatorCodecChapterIndex = null
                view.refresh()
                applyPendingSearchHighlight(chapterIndex)
                reapplyTtsUtteranceOnCurrentChapter()
                reapplyTtsTokenOnCurrentChapter()
                view.redrawPages()
                view.refresh(resetOffset = false)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                preloadForPaginationMode(chapterIndex)
            },
            stateListener = { state ->
                state?.let { paginationListener?.onOnlineChapterNavigationState(it) }
            },
            errorListener = { throwable ->
                Log.e("NativeBoot", "online chapter navigation failed", throwable)
            }
        ).also { onlineChapterNavigation = it }
        navigation.open(index, position, url = chapterUrl, success = success)
    }

    /**
     * For the current chapter only the offset is set and the content redrawn, cancelling any
     * pending jump to its last page; other chapters are opened through ReadBook.
     */
    private fun openResolvedPosition(chapterIndex: Int, chapterPos: Int) {
        val holder = ReadBook
        val currentChapter = holder.curTextChapter
        val shouldCurrentChapter = chapterIndex == holder.durChapterIndex
        if (shouldCurrentChapter && currentChapter != null) {
            holder.durChapterPos = chapterPos.coerceAtLeast(0)
            currentChapter.pendingLandAtLastPage = false
            readView?.refreshContent()
            return
        }
        holder.openChapter(chapterIndex, chapterPos)
    }

    /**
     * True when a page has a non-indicator line of the anchor's paragraph and layer whose range
     * holds the offset. Example: a line at 40 with 20 characters matches offsets 40..59; an empty
     * line still covers one.
     */
    internal fun pageMatchesTranslationAnchor(
        page: TextPage,
        anchor: TranslationPageAnchor
    ): Boolean {
        return page.lines.any { line ->
            val start = line.displayParagraphOffset
            val end = start + line.charSize.coerceAtLeast(1)
            line.sourceParagraphIdx == anchor.sourceParagraphIndex &&
                line.isTranslation == anchor.isTranslation &&
                !line.isTranslationIndicatorLine &&
                anchor.paragraphOffset >= start &&
                anchor.paragraphOffset < end
        }
    }

    /**
     * Marks source-text columns whose chapter position lies in [chapterPos, chapterPos + length);
     * lines outside the range and indent columns are skipped.
     */
    private fun paintHighlightOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
        if (length <= 0) return
        val end = chapterPos + length
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                if (line.isTranslation) return@forEach
                val lineStart = line.sourceChapterPosition
                    .takeIf { it >= 0 }
                    ?: line.chapterPosition
                val lineLen = line.sourceCharSize.takeIf { it > 0 }
                    ?: line.charSize
                val lineEnd = lineStart + lineLen
                if (lineEnd > chapterPos && lineStart < end) {
                    var columnIndex = 0
                    line.columns.forEach { column ->
                        if (column is TextColumn && columnIndex >= line.indentSize) {
                            val columnChapterPos =
                                resolveTextColumnChapterPosition(line, columnIndex)
                            if (columnChapterPos >= chapterPos && columnChapterPos < end) {
                                column.highlightTint = tint
                                column.isHighlightNote = isNote
                                column.highlightDecorationId = decorationId
                                if (!column.isHighlightDecoration) {
                                    column.isHighlightDecoration = true
                                } else {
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

    /**
     * Resolves where the highlight lies in the source and paints it; an unresolved range paints
     * nothing.
     */
    private fun paintSourceHighlightOnChapter(
        tc: TextChapter,
        content: String,
        locator: Locator,
        text: String,
        codec: NativeLocatorCodec?,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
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

    /**
     * Marks every column of translation lines whose paragraph lies in [start, end), end exclusive.
     */
    private fun paintTranslationCoverageOnChapter(
        tc: TextChapter,
        anchor: TranslationHighlightCoverageAnchor,
        tint: Int,
        isNote: Boolean,
        decorationId: String
    ) {
        val snapshot = translationSnapshot
        if (!snapshot.enabled) return
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                if (!line.isTranslation) return@forEach
                if (line.sourceParagraphIdx < anchor.startParagraphIndex ||
                    line.sourceParagraphIdx >= anchor.endParagraphIndex
                ) {
                    return@forEach
                }
                line.columns.forEachIndexed { columnIndex, column ->
                    val textColumn = column as? TextColumn ?: return@forEachIndexed
                    if (columnIndex < line.indentSize) return@forEachIndexed
                    textColumn.highlightTint = tint
                    textColumn.isHighlightNote = isNote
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

    /**
     * Walks the columns of translation lines with a running offset. Example: a paragraph from
     * offset 5 to 9 on a line at offset 0 with one character per column marks columns 5 through 8;
     * inner paragraphs are marked whole.
     */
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
                var cursor = line.displayParagraphOffset
                line.columns.forEachIndexed { columnIndex, column ->
                    val textColumn = column as? TextColumn ?: return@forEachIndexed
                    if (columnIndex < line.indentSize) return@forEachIndexed
                    val columnStart = cursor
                    val columnEnd = columnStart + textColumn.charData.length
                    cursor = columnEnd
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
                    if (columnEnd <= startOffset || columnStart >= endOffsetExclusive) {
                        return@forEachIndexed
                    }
                    textColumn.highlightTint = tint
                    textColumn.isHighlightNote = isNote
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

    /**
     * Marks token columns chosen by TtsColumnRangeMapper on overlapping source lines and
     * invalidates only changed pages.
     */
    private fun paintTtsTokenOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        displayStyle: TtsHighlightStyle?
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
                    column.ttsTokenTint = tint
                    column.isTtsToken = true
                    pageChanged = true
                }
            }
            if (pageChanged) {
                page.invalidateAll()
            }
        }
    }

    /**
     * Same as paintTtsTokenOnChapter, for the utterance flags.
     */
    private fun paintTtsUtteranceOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        displayStyle: TtsHighlightStyle?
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
        withContext(Dispatchers.IO) {
            ReadBook.saveReadRecord()
        }
    }

    /**
     * Keeps the chapters around the centre laid out. Each background layout is dropped if the
     * translation revision captured here changed before it finished.
     */
    internal fun preloadAdjacentChapters(centerIndex: Int) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        val revision = translationConfigurationRevision

        val nextIdx = nextVisibleChapterIndex(
            centerIndex = centerIndex,
            chapterCount = chapters.size,
            hiddenChapterIndices = hiddenEmptyChapterIndices
        )

        // lookahead 命中：N+2 变成 N+1，直接从 lookahead 取出，无需重新排版。
        val existingLookahead = lookaheadNextChapter
        if (existingLookahead != null && nextIdx != null && lookaheadIndex == nextIdx &&
            ReadBook.pendingNextLayout() == null &&
            ReadBook.book?.bookUrl == book.bookUrl
        ) {
            ReadBook.setPrefetched(existingLookahead)
            recordChapterPages(
                existingLookahead.position,
                existingLookahead.pageSize.coerceAtLeast(1),
                existingLookahead.isCompleted
            )
            // The view is refreshed so it picks up the promoted next chapter.
            rv.refresh(1)
            lookaheadNextChapter = null
            lookaheadIndex = -1
            // A one-page next chapter is read quickly, so the chapter after it starts loading at
            // once.
            if (existingLookahead.isCompleted && existingLookahead.pageSize == 1) {
                preloadForwardLookahead(centerIndex)
            }
        } else if (lookaheadIndex != -1 && (nextIdx == null || lookaheadIndex != nextIdx)) {
            lookaheadNextChapter = null
            lookaheadIndex = -1
        }

        // 排版当前章节，配置版本变化时取消。
        if (centerIndex in chapters.indices && ReadBook.loadingCurrent() == null) {
            lifecycleScope.launch(Dispatchers.Default) {
                val centerLayout = layoutChapter(book, chapters, centerIndex) ?: return@launch
                if (revision != translationConfigurationRevision) {
                    centerLayout.cancelLayout()
                    return@launch
                }
                centerLayout.setProgressListener(
                    PreloadCenterProgressListener(
                        centerIndex = centerIndex,
                        textChapter = centerLayout,
                        readView = rv,
                        revision = revision,
                        fragment = this@NativeNavigatorFragment,
                        book = book
                    )
                )
            }
        }

        // 预加载 N+1。
        if (nextIdx != null
            && ReadBook.pendingNextLayout() == null
            && lookaheadLoadingIndex != nextIdx
            && adjacentNextLoadingIndex != nextIdx
        ) {
            // The index is claimed before launching, so a second call cannot start the same
            // layout.
            adjacentNextLoadingIndex = nextIdx
            lifecycleScope.launch(Dispatchers.Default) {
                // On a null layout the claim is released on the main thread, but only for the same
                // book and the same claim.
                val textChapter = layoutChapter(book, chapters, nextIdx) ?: run {
                    rv.post {
                        if (revision != translationConfigurationRevision) return@post
                        if (
                            ReadBook.book?.bookUrl == book.bookUrl &&
                            adjacentNextLoadingIndex == nextIdx
                        ) {
                            adjacentNextLoadingIndex = -1
                        }
                    }
                    return@launch
                }
                if (revision != translationConfigurationRevision) {
                    textChapter.cancelLayout()
                    return@launch
                }
                textChapter.setProgressListener(
                    PreloadNextProgressListener(
                        textChapter = textChapter,
                        readView = rv,
                        revision = revision,
                        fragment = this@NativeNavigatorFragment,
                        book = book,
                        nextChapterIndex = nextIdx,
                        centerIndex = centerIndex
                    )
                )
            }
        }

        val prevIdx = previousVisibleChapterIndex(
            centerIndex = centerIndex,
            chapterCount = chapters.size,
            hiddenChapterIndices = hiddenEmptyChapterIndices
        )

        // 预加载 N-1。
        if (prevIdx != null && ReadBook.pendingPrevLayout() == null) {
            lifecycleScope.launch(Dispatchers.Default) {
                val prevChapter = layoutChapter(book, chapters, prevIdx) ?: return@launch

                if (revision != translationConfigurationRevision) {
                    prevChapter.cancelLayout()
                    return@launch
                }

                prevChapter.setProgressListener(
                    PreloadPrevProgressListener(
                        prevIdx = prevIdx,
                        textChapter = prevChapter,
                        readView = rv,
                        revision = revision,
                        fragment = this@NativeNavigatorFragment,
                        book = book,
                        centerIndex = centerIndex
                    )
                )
            }
        }
    }

    /**
     * 按分页模式选择后台布局策略：短书精确分页或相邻章节预加载。
     * 中心章变化时取消进行中的精确分页任务。
     */

    internal fun preloadForPaginationMode(centerIndex: Int) {
        if (shortBookExactPaginationEnabled) {
            if (shortBookExactPaginationJob?.isActive == true &&
                shortBookExactPaginationCenterIndex != centerIndex
            ) {
                shortBookExactPaginationJob?.cancel()
                shortBookExactPaginationJob = null
            }
            preloadShortBookExactly(centerIndex)
        } else {
            preloadAdjacentChapters(centerIndex)
        }
    }

    /**
     * 预加载 N+2 章；仅当当前章为中心章且 N+1 已就绪时启动，否则推迟。
     */

    internal fun preloadForwardLookahead(centerIndex: Int) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        val revision = translationConfigurationRevision
        val lookaheadIdx = centerIndex + 2
        // Nothing is done past the end or when that chapter is already held or loading.
        if (lookaheadIdx >= chapters.size || lookaheadIndex == lookaheadIdx || lookaheadLoadingIndex == lookaheadIdx) {
            return
        }
        // The lookahead waits until the centre is current and its next chapter is pending layout.
        if (ReadBook.durChapterIndex != centerIndex || ReadBook.pendingNextLayout() == null) {
            Log.d("NativeBoot", "preload lookahead[$lookaheadIdx] deferred until next chapter is ready center=$centerIndex")
            return
        }
        lookaheadLoadingIndex = lookaheadIdx
        lifecycleScope.launch(Dispatchers.Default) {
            val textChapter = layoutChapter(book, chapters, lookaheadIdx) ?: run {
                rv.post {
                    if (revision != translationConfigurationRevision) return@post
                    if (
                        ReadBook.book?.bookUrl == book.bookUrl &&
                        lookaheadLoadingIndex == lookaheadIdx
                    ) {
                        lookaheadLoadingIndex = -1
                    }
                }
                return@launch
            }
            if (revision != translationConfigurationRevision) {
                textChapter.cancelLayout()
                return@launch
            }
            textChapter.setProgressListener(
                PreloadLookaheadProgressListener(
                    textChapter = textChapter,
                    readView = rv,
                    revision = revision,
                    fragment = this@NativeNavigatorFragment,
                    book = book,
                    lookaheadIdx = lookaheadIdx
                )
            )
        }
    }

    /**
     * 短书精确分页：按 [ShortBookExactPaginationPolicy] 给出的顺序在后台排版章节。
     * 已有准确页数的章节，以及已缓存且有页数的相邻章节，交给策略决定顺序。
     */

    private fun preloadShortBookExactly(centerIndex: Int) {
        // Only one exact-pagination job runs at a time.
        if (shortBookExactPaginationJob?.isActive == true) return
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return

        val exactChapterIndices = mutableSetOf<Int>()
        chapters.indices.forEach { index ->
            if (stablePageCountController.isChapterPageExact(index)) {
                exactChapterIndices.add(index)
            }
        }

        // Neighbours count as cached when ReadBook has no layout pending for them and the
        // controller already has their page count.
        val steadyNextCachedChapterIndices = mutableSetOf<Int>()
        previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            ?.takeIf { ReadBook.pendingPrevLayout() == null && stablePageCountController.chapterPageCount(it) > 0 }
            ?.let { steadyNextCachedChapterIndices.add(it) }
        nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            ?.takeIf { ReadBook.pendingNextLayout() == null && stablePageCountController.chapterPageCount(it) > 0 }
            ?.let { steadyNextCachedChapterIndices.add(it) }

        val chapterOrder = ShortBookExactPaginationPolicy.chapterLayoutOrder(
            chapters.size,
            centerIndex,
            exactChapterIndices,
            steadyNextCachedChapterIndices
        )
        shortBookExactPaginationCenterIndex = centerIndex
        shortBookExactPaginationJob = lifecycleScope.launch(Dispatchers.Default) {
            preloadShortBookExactlyTask(
                chapterOrder = chapterOrder,
                fragment = this@NativeNavigatorFragment,
                book = book,
                chapters = chapters,
                centerIndex = centerIndex,
                readView = rv
            )
        }
    }

    /**
     * Emits a page-count update when the controller publishes a model at this progress.
     */
    private fun publishPageCountModelIfEligible(contentProgress: Double) {
        if (stablePageCountController.maybePublishAt(contentProgress)) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    /** Reapply the pending highlight decorations to the chapter currently shown, if any. */

    internal fun reapplyHighlightDecorationsForCurrentChapter() {
        val chapter = ReadBook.curTextChapter ?: return
        reapplyHighlightDecorationsOnChapter(chapter)
    }

    /**
     * Clear every highlight decoration on [tc] and repaint the pending set, then stamp the
     * chapter with the current [highlightDecorationRevision].
     */

    internal fun reapplyHighlightDecorationsOnChapter(tc: TextChapter) {
        // A chapter without pages is skipped and keeps its old stamp.
        if (tc.pageSize <= 0) return
        // Without a codec a non-TXT chapter is left unstamped, so a later call still paints it.
        val rawCodec = if (isTxtBook) {
            locatorCodec
        } else {
            val currentBook = currentBook
            if (currentBook == null) {
                null
            } else {
                // The active codec and its chapter are passed along with a factory for this
                // chapter's codec.
                resolveChapterScopedHighlightResource(
                    chapterIndex = tc.position,
                    activeChapterIndex = locatorCodecChapterIndex,
                    activeCodec = locatorCodec,
                ) { chapterIndex -> createLocatorCodecForChapter(currentBook, chapterIndex) }
            }
        }
        // Leaving the stamp null before clearing keeps the old marks visible until a codec is
        // available.
        if (!isTxtBook && rawCodec == null) {
            tc.appliedHighlightDecorationRevision = null
            Log.w(
                "NativeBoot",
                "HighlightRender reapply deferred before clear: codec unavailable " +
                    "chapter=${tc.position} activeCodecChapter=$locatorCodecChapterIndex",
            )
            return
        }
        // Clear once per revision so pending marks replace rather than stack on the chapter.
        clearAllHighlightDecorationsOnChapter(tc)
        val content = tc.content
        for ((group, decos) in pendingHighlightDecorations) {
            // Decorations of the "note" group are painted as notes; the rest as plain highlights.
            val isNote = group == "note"
            for (deco in decos) {
                val loc = deco.locator
                // Decorations without highlight text or a tint cannot be painted and are skipped.
                val text = loc.text.highlight?.takeIf { it.isNotEmpty() } ?: continue
                val tint = extractTint(deco) ?: continue
                // Translation anchors carry their own chapter index; only the matching chapter paints them.
                val tAnchor = translationDecorationAnchor(loc)
                val tCoverage = translationHighlightCoverageAnchor(loc)
                // Translation decorations paint only on their own chapter.
                if (tAnchor != null || tCoverage != null) {
                    val anchorChapterIndex = tAnchor?.chapterIndex ?: tCoverage?.chapterIndex
                    if (anchorChapterIndex != tc.position) continue
                    // Coverage anchors other than TRANSLATION_ONLY also paint the source layer.
                    if (tCoverage != null && tCoverage.mode != NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY) {
                        val sourceStart = tCoverage.sourceStartOffset
                        val sourceEnd = tCoverage.sourceEndOffsetExclusive
                        // A valid stored source range is painted directly; otherwise the source
                        // position is resolved from the locator.
                        if (sourceStart != null && sourceEnd != null && sourceEnd > sourceStart) {
                            paintHighlightOnChapter(tc, sourceStart, sourceEnd - sourceStart, tint, isNote, deco.id)
                        } else {
                            paintSourceHighlightOnChapter(tc, content, loc, text, rawCodec, tint, isNote, deco.id)
                        }
                    }
                    if (tAnchor != null) {
                        if (isTranslationDecorationVisible(tAnchor)) {
                            paintTranslationHighlightOnChapter(tc, tAnchor, tint, isNote, deco.id)
                        }
                    } else if (tCoverage != null && tCoverage.mode != NativeTranslationHighlightCoverageMode.SOURCE_ONLY) {
                        paintTranslationCoverageOnChapter(tc, tCoverage, tint, isNote, deco.id)
                    }
                } else {
                    paintSourceHighlightOnChapter(tc, content, loc, text, rawCodec, tint, isNote, deco.id)
                }
            }
        }
        tc.appliedHighlightDecorationRevision = highlightDecorationRevision
    }

    /** Repaint the current TTS token range after chapter relayout or style refresh. */

    internal fun reapplyTtsTokenOnCurrentChapter(): Boolean {
        // An empty token list clears the marks of the chapter that had them.
        if (pendingTtsToken.isEmpty()) {
            ttsTokenDecoratedChapter?.let(::clearTtsTokenHighlights)
            ttsTokenDecoratedChapter = null
            return false
        }
        val deco = pendingTtsToken.firstOrNull() ?: return false
        val loc = deco.locator
        val targetChapter = findTtsDecorationChapter(loc)
        // The token moved to another chapter or none, so the old chapter's marks are cleared.
        if (ttsTokenDecoratedChapter != null && ttsTokenDecoratedChapter !== targetChapter) {
            clearTtsTokenHighlights(ttsTokenDecoratedChapter!!)
            ttsTokenDecoratedChapter = null
        }
        val tc = targetChapter ?: return false
        clearTtsTokenHighlights(tc)
        val text = loc.text.highlight ?: return false
        val style = deco.style
        if (style !is Decoration.Style.Highlight) return false
        val tint = style.tint
        val content = tc.content
        if (content.isEmpty()) return false
        // Reuse the old position only for the same locator on the same chapter, so style/page
        // invalidations do not move a repeated phrase to another occurrence.
        val lastPos: Int? = if (paintedTtsTokenLocator == loc && paintedTtsTokenChapter === tc) paintedTtsTokenPosition else null
        // The search gets the previous position, the cursor and the utterance range, with the full
        // chapter search as a fallback.
        val pos = findHighlightPosition(content, text, lastPos, nextTtsTokenPos, ttsUtteranceChapterStart, ttsUtteranceChapterEnd) {
            locateTtsHighlightInChapter(content, loc)
        }
        if (pos < 0) return false
        // The cursor moves one past the token so the next search starts after it.
        nextTtsTokenPos = pos + 1
        paintedTtsTokenLocator = loc
        paintedTtsTokenPosition = pos
        paintedTtsTokenChapter = tc
        paintTtsTokenOnChapter(tc, pos, text.length, tint, deco.extras["nativeTtsHighlightStyle"] as? TtsHighlightStyle)
        ttsTokenDecoratedChapter = tc
        return true
    }

    /** Repaint the current TTS utterance range after chapter relayout or style refresh. */

    internal fun reapplyTtsUtteranceOnCurrentChapter(): Boolean {
        if (pendingTtsUtterance.isEmpty()) {
            ttsUtteranceDecoratedChapter?.let(::clearTtsUtteranceHighlights)
            ttsUtteranceDecoratedChapter = null
            return false
        }
        val deco = pendingTtsUtterance.firstOrNull() ?: return false
        val loc = deco.locator
        val targetChapter = findTtsDecorationChapter(loc)
        if (ttsUtteranceDecoratedChapter != null && ttsUtteranceDecoratedChapter !== targetChapter) {
            clearTtsUtteranceHighlights(ttsUtteranceDecoratedChapter!!)
            ttsUtteranceDecoratedChapter = null
        }
        val tc = targetChapter ?: return false
        clearTtsUtteranceHighlights(tc)
        val text = loc.text.highlight ?: return false
        val style = deco.style
        if (style !is Decoration.Style.Highlight) return false
        val tint = style.tint
        val pos = locateTtsHighlightInChapter(tc.content, loc)
        if (pos < 0) return false
        // A new utterance resets the token cursor; a relayout of the same utterance keeps it
        // where it is so a visible duplicate phrase does not jump back.
        val startedNewUtterance = ttsUtteranceDecoratedChapter !== tc || ttsUtteranceChapterStart != pos
        ttsUtteranceChapterStart = pos
        ttsUtteranceChapterEnd = pos + text.length
        if (startedNewUtterance) nextTtsTokenPos = pos
        paintTtsUtteranceOnChapter(tc, pos, text.length, tint, deco.extras["nativeTtsHighlightStyle"] as? TtsHighlightStyle)
        ttsUtteranceDecoratedChapter = tc
        return true
    }

    internal fun recordChapterPages(
        chapterIndex: Int,
        realPageSize: Int,
        pageCountIsExact: Boolean = true,
    ) {
        // Records a chapter's real page count and emits an update when the book-wide model
        // changes.
        if (
            stablePageCountController.recordChapterPages(
                chapterIndex = chapterIndex,
                realPageCount = realPageSize,
                contentProgress = currentContentProgress(),
                isCurrentChapter = chapterIndex == ReadBook.durChapterIndex,
                pageCountIsExact = pageCountIsExact,
            )
        ) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    /**
     * If the current page's measured viewport needs a relayout, remember the translation page
     * anchor and reapply the style. Returns true if a relayout was started.
     */

    internal fun refreshViewportIfNeeded(): Boolean {
        // Needs a measured content view and an open book; otherwise nothing is relaid out.
        val contentTextView = readView?.curPage?.contentTextView ?: return false
        if (currentBook == null) return false
        if (allChapters.isNullOrEmpty()) return false
        val newViewport = NativeViewport(contentTextView.width, contentTextView.height)
        if (!viewportState.shouldRelayout(newViewport, ReadBook.curTextChapter != null)) return false
        // The page anchor is taken before the relayout so the reader returns to the same
        // paragraph.
        val pendingTranslationAnchor = captureTranslationPageAnchor()
        pendingTranslationPageAnchor = pendingTranslationAnchor ?: pendingTranslationPageAnchor
        applyStyleAndRefresh()
        return true
    }

    /**
     * Relays out the current chapter at the reading position, cancelling any initial load still
     * running; the chapter index is clamped into the list.
     */
    internal fun relayoutCurrentAndAdjacent() {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val pager = readView ?: return
        initialContentLoadJob?.cancel()
        initialContentLoadJob = null
        initialContentChapter?.cancelLayout()
        initialContentChapter = null
        var centerChapter = ReadBook.durChapterIndex.coerceIn(0, chapters.lastIndex)
        cancelCurrentChapterRelayout()
        // A newer relayout generation supersedes every unpublished result of this one.
        val generation = currentChapterRelayoutGeneration.get()
        // Runs under the relayout mutex on IO.
        currentChapterRelayoutJob = launchCurrentChapterRelayout {
            var relayoutCodec: NativeLocatorCodec? = null
            var relayout: TextChapter? = null
            try {
                relayout = layoutChapter(
                    book, chapters, centerChapter,
                    onContentParsed = { codec -> relayoutCodec = codec },
                    layoutScope = this,
                )
                coroutineContext.ensureActive()
                // Online books do not move on; others try the next chapter once.
                if (relayout == null && getOnlineChapterSource() == null && centerChapter + 1 < chapters.size) {
                    // The current chapter produced no layout: fall forward to the next one.
                    centerChapter += 1
                    ReadBook.moveToChapter(centerChapter)
                    relayout = layoutChapter(
                        book, chapters, centerChapter,
                        onContentParsed = { codec -> relayoutCodec = codec },
                        layoutScope = this,
                    )
                    coroutineContext.ensureActive()
                }
                val relayoutChapter = relayout ?: return@launchCurrentChapterRelayout
                // A newer relayout may have started while this layout was running.
                if (generation != currentChapterRelayoutGeneration.get()) {
                    relayoutChapter.cancelLayout()
                    return@launchCurrentChapterRelayout
                }
                currentChapterRelayout = relayoutChapter
                // The finished chapter is applied and the pending jumps resolved by the relayout's
                // callback; the codec reported during layout is preferred over a fresh one.
                relayoutChapter.setProgressListener(RelayoutCurrentAndAdjacentCallback(
                    pager, generation, this@NativeNavigatorFragment, book,
                    Ref.ObjectRef<TextChapter>().apply { element = relayoutChapter }, Ref.IntRef().apply { element = centerChapter }, chapters,
                    Ref.ObjectRef<NativeLocatorCodec?>().apply { element = relayoutCodec ?: createLocatorCodecForChapter(book, centerChapter) },
                ))
            } catch (e: CancellationException) {
                relayout?.cancelLayout()
                throw e
            }
        }
    }

    /**
     * Cancels any running relayout and starts a new one for the current chapter under the given
     * snapshot and revision.
     */
    private fun relayoutCurrentChapterForTranslation(snapshot: NativeTranslationSnapshot, revision: Long) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val view = readView ?: return
        val chapterIndex = ReadBook.durChapterIndex.coerceIn(0, chapters.lastIndex)
        cancelCurrentChapterRelayout()
        val relayoutGeneration = currentChapterRelayoutGeneration.get()
        currentChapterRelayoutJob = launchCurrentChapterRelayout {
            // Laid out off-screen, then applied at the reading position and announced as a page
            // change, so the translation host requests the paragraphs now shown.
            relayoutCurrentChapterForTranslation(
                this@NativeNavigatorFragment, snapshot, book, chapters, chapterIndex, relayoutGeneration, revision, view,
            )
        }
    }

    /**
     * Checked before and again on the main thread, so two failures report only once.
     */
    private suspend fun reportInitialOnlineBookOpenFailure() {
        if (onlineChapterSource == null || initialOnlineBookOpenFailureReported) {
            return
        }
        withContext(Dispatchers.Main.immediate) {
            if (initialOnlineBookOpenFailureReported) {
                return@withContext
            }
            initialOnlineBookOpenFailureReported = true
            listener?.onInitialContentLoadFailed()
        }
    }


    /**
     * True for locators with highlight text, no native chapter target and a partial CFI; those
     * need the background scan.
     */
    private fun requiresCfiHighlightResolution(locator: Locator): Boolean {
        val highlight = locator.text.highlight
        if (highlight.isNullOrEmpty()) return false
        val target = nativePageLocatorTarget(locator.locations.otherLocations, ReadBook.chapterSize)
        if (target != null) return false
        return locator.locations.otherLocations["partialCfi"]
            ?.let { it as? String }
            ?.isNotBlank() == true
    }


    /**
     * A config change always needs a relayout; otherwise only the successful translations are
     * compared. Example: a paragraph turning SUCCESS needs one; TRANSLATING turning FAILED does
     * not.
     */
    private fun requiresTranslationRelayout(previous: NativeTranslationSnapshot, current: NativeTranslationSnapshot): Boolean {
        if (!sameTranslationLayoutConfig(previous, current)) {
            return true
        }
        fun successfulContent(snapshot: NativeTranslationSnapshot): Map<Long, String> {
            return snapshot.paragraphs
                .mapNotNull { (key, state) ->
                    if (state.status == NativeTranslationStatus.SUCCESS) {
                        key to state.translation.orEmpty()
                    } else {
                        null
                    }
                }
                .toMap()
        }
        return successfulContent(previous) != successfulContent(current)
    }

    /**
     * Finds the chapter for a partial CFI: candidates share the spine index named by the package
     * path, else all chapters; the first chapter with positions refines the locator, and
     * navigation happens on the main thread.
     */
    private fun resolveAndGoToCfiHighlight(locator: Locator, animated: Boolean) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val lookup = readiumPositionSpineIndexLookup
        val sourcePackagePath = locator.locations.otherLocations["packagePath"]?.let { it as? String }
        val sourceSpineIndex = NativeEpubLocatorResolver.spineIndexFromPackagePath(sourcePackagePath)
        val sourceSpineCandidates = if (sourceSpineIndex != null && lookup != null) {
            chapters.indices.filter { lookup.getOrNull(it) == sourceSpineIndex }
        } else {
            null
        }.orEmpty().ifEmpty {
            chapters.indices.toList()
        }
        highlightChapterResolutionJob?.cancel()
        highlightChapterResolutionJob = lifecycleScope.launch(Dispatchers.IO) {
            val chapterIndices = sourceSpineCandidates
                .ifEmpty { chapters.indices.toList() }
            var resolved: Pair<BookChapter, Locator>? = null
            var index = 0
            while (index < chapterIndices.size && resolved == null) {
                val chapter = chapters[chapterIndices[index]]
                val positions = BookHelp.readPositions(book, chapter)
                if (positions.isNotEmpty()) {
                    resolved = chapter to NativeLocatorRefiner.refinePartialCfi(locator, positions)
                }
                index += 1
            }
            if (resolved == null) {
                return@launch
            }
            // The launch's context is captured so the check on the main thread sees whether a
            // newer request cancelled this one.
            val coroutineContext = coroutineContext
            val refinedLocator = resolved.second
            withContext(Dispatchers.Main.immediate) {
                if (!coroutineContext.isActive) {
                    return@withContext
                }
                ReadBook.nativeGoToLocator(
                    book = book,
                    locator = refinedLocator,
                    animated = animated,
                    disableInertia = false,
                )
            }
        }
    }


    /**
     * Tries in order: a stored chapter index, a TXT fragment, the contents href, a unique href
     * match, then the 1-based position; each must lie within the chapter count.
     */
    private fun resolveChapterIndexFromLocator(locator: Locator): Int? {
        val directIndex = (locator.locations.otherLocations["chapterIndex"] as? Number)
            ?.toInt()
            ?.takeIf { it in 0 until ReadBook.chapterSize }
        if (directIndex != null) return directIndex

        val txtFragmentIndex = txtFragmentChapterIndex(locator.href.toString())
            ?.takeIf { it in 0 until ReadBook.chapterSize }
        if (txtFragmentIndex != null) return txtFragmentIndex

        tocChapterIndexByHref[locator.href.toString()]?.let { return it }
        uniqueChapterIndexFromHref(locator)?.let { return it }
        return locator.locations.position
            ?.minus(1)
            ?.takeIf { it in 0 until ReadBook.chapterSize }
    }

    /**
     * A stored range or decoded CFI wins; otherwise the highlight's position and a legacy length
     * are used. An empty or out-of-text range gives null.
     */
    private fun resolveHighlightPaintRange(
        content: String,
        locator: Locator,
        highlightText: String,
        expectedChapterIndex: Int,
        codec: NativeLocatorCodec?,
    ): HighlightChapterRange? {
        resolvePreferredHighlightChapterRange(
            content.length,
            expectedChapterIndex,
            NativeChapterLocations.read(locator.locations),
        ) {
            locator.locations.fullCfi?.let { cfi -> codec?.decodeRangeCfi(cfi) }
        }?.let { range -> return range }

        val pos = locateHighlightInChapter(content, locator, expectedChapterIndex, codec)
        if (pos < 0) return null
        val end = (computeLegacyHighlightPaintLength(content, pos, highlightText) + pos)
            .coerceAtMost(content.length)
            .takeIf { it > pos }
            ?: return null
        return HighlightChapterRange(pos, end)
    }


    /**
     * Finds the trailing run of text columns that spells the line text end to end. Example:
     * columns "a","b","c" on line "abc" at 100 give 100, 101, 102; columns before the run give
     * Int.MIN_VALUE; a mismatch falls back to start plus column index.
     */
    private fun resolveTextColumnChapterPosition(line: TextLine, columnIndex: Int): Int {
        val textColumns = line.columns.filterIsInstance<TextColumn>()
        var offset = line.text.length
        // Index of the first text column of the trailing run that spells out the whole line text.
        var tailStartColumn = 0
        var mismatched = false
        for (index in textColumns.indices.reversed()) {
            val column = textColumns[index]
            val text = column.charData
            offset -= text.length
            if (offset < 0 || !line.text.regionMatches(offset, text, 0, text.length)) {
                mismatched = true
                break
            }
            if (offset == 0) {
                tailStartColumn = index
                break
            }
        }
        val sourceStart = if (line.sourceChapterPosition >= 0) {
            line.sourceChapterPosition
        } else {
            line.chapterPosition
        }
        if (mismatched) return sourceStart + columnIndex
        if (columnIndex < tailStartColumn) return Int.MIN_VALUE
        return sourceStart + (columnIndex - tailStartColumn)
    }

    /**
     * The anchor is consumed once; the exact page wins, else any page with the same paragraph.
     */
    internal fun restoreTranslationPageAnchor(chapter: TextChapter): Boolean {
        val anchor = pendingTranslationPageAnchor ?: return false
        pendingTranslationPageAnchor = null
        if (anchor.chapterIndex != chapter.position) {
            return false
        }
        val pageIndex = findTranslationAnchorPage(chapter, anchor)
        if (pageIndex >= 0) {
            ReadBook.jumpToPage(pageIndex)
            return true
        }
        val fallbackPageIndex = chapter.pagesSnapshot().indexOfFirst { page ->
            page.lines.any { line ->
                line.sourceParagraphIdx == anchor.sourceParagraphIndex &&
                    !line.isTranslationIndicatorLine
            }
        }
        if (fallbackPageIndex >= 0) {
            ReadBook.jumpToPage(fallbackPageIndex)
            return true
        }
        return false
    }

    /**
     * Layout depends on these four values; other snapshot changes can be shown without relayout.
     */
    internal fun sameTranslationLayoutConfig(
        previous: NativeTranslationSnapshot,
        current: NativeTranslationSnapshot,
    ): Boolean {
        return previous.enabled == current.enabled &&
            previous.displayMode == current.displayMode &&
            previous.sourceLanguage == current.sourceLanguage &&
            previous.targetLanguage == current.targetLanguage
    }

    /**
     * The snapshot is always stored; nothing runs until the restore has completed and scrolling
     * stopped; then after 150 ms the latest stored snapshot is laid out.
     */
    private fun scheduleTranslationRelayout(snapshot: NativeTranslationSnapshot) {
        pendingTranslationSnapshot = snapshot
        if (!initialRestoreCompleted || translationScrollActive) {
            return
        }
        val revision = ++translationRelayoutRevision
        translationRelayoutDebounceJob?.cancel()
        translationRelayoutDebounceJob = lifecycleScope.launch {
            delay(TRANSLATION_RELAYOUT_DEBOUNCE_MS)
            val pending = pendingTranslationSnapshot ?: return@launch
            relayoutCurrentChapterForTranslation(pending, revision)
        }
    }

    private fun selectionAdapterTranslationSnapshot(fragment: NativeNavigatorFragment): NativeTranslationSnapshot {
        return fragment.translationSnapshot
    }

    private fun selectionAdapterLocatorCodec(fragment: NativeNavigatorFragment, chapterIndex: Int): NativeLocatorCodec? {
        val book = fragment.currentBook ?: return null
        return fragment.createLocatorCodecForChapter(book, chapterIndex)
    }

    /**
     * Lowercase hex SHA-256 of the text's UTF-8 bytes, compared with the hashes stored in
     * translation selections.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }


    /**
     * Null when the chapter's paragraphs are not cached or the paragraph is absent.
     */
    private fun sourceParagraphStart(chapterIndex: Int, paragraphIndex: Int): Int? {
        return translationParagraphsByChapter[chapterIndex]
            ?.firstOrNull { it.paragraphIndex == paragraphIndex }
            ?.sourceStart
    }

    /**
     * Walks the contents tree depth first, keeping entries with a title and a resolvable position.
     */
    private fun tocTitleAnchors(): List<NativeTocTitleResolver.TitleAnchor> {
        val anchors = mutableListOf<NativeTocTitleResolver.TitleAnchor>()
        fun visit(links: List<Link>) {
            for (link in links) {
                val title = link.title?.trim().orEmpty()
                val position = resolveTocHref(link.href.toString())
                if (title.isNotEmpty() && position != null) {
                    anchors.add(NativeTocTitleResolver.TitleAnchor(title, position.first, position.second))
                }
                visit(link.children)
            }
        }
        visit(nativeTableOfContents)
        return anchors.toList()
    }

    /**
     * Needs every anchor key and a matching display mode; an anchor on a translation line also
     * needs that paragraph's translation to have succeeded.
     */
    internal fun translationAnchorFromLocator(
        locator: Locator,
        snapshot: NativeTranslationSnapshot,
    ): TranslationPageAnchor? {
        val locations = locator.locations.otherLocations
        val chapterIndex = (locations["translationAnchorChapter"] as? Number)?.toInt() ?: return null
        val paragraphIndex = (locations["translationAnchorParagraph"] as? Number)?.toInt() ?: return null
        val sourceParagraphCharStart = (locations["translationAnchorOffset"] as? Number)?.toInt() ?: return null
        val isTranslation = locations["translationAnchorIsTranslation"] as? Boolean ?: return null
        val displayMode = locations["translationAnchorDisplayMode"] as? String ?: return null
        if (!snapshot.enabled || displayMode != snapshot.displayMode.name) return null
        if (chapterIndex < 0 || paragraphIndex < 0 || sourceParagraphCharStart < 0) return null
        if (isTranslation && snapshot.getParagraph(chapterIndex, paragraphIndex)?.status != NativeTranslationStatus.SUCCESS) {
            return null
        }
        return TranslationPageAnchor(
            chapterIndex = chapterIndex,
            sourceParagraphIndex = paragraphIndex,
            isTranslation = isTranslation,
            paragraphOffset = sourceParagraphCharStart,
        )
    }

    /**
     * Needs a chapter range plus all seven selection keys; a negative offset or an end paragraph
     * before the start gives null.
     */
    internal fun translationDecorationAnchor(locator: Locator): TranslationDecorationAnchor? {
        val locations = locator.locations.otherLocations
        val start = NativeChapterLocations.read(locator.locations) ?: return null
        val targetLanguage = locations["translationSelectionTargetLanguage"] as? String ?: return null
        val startParagraph = (locations["translationSelectionStartParagraph"] as? Number)?.toInt() ?: return null
        val startOffset = (locations["translationSelectionStartOffset"] as? Number)?.toInt() ?: return null
        val startTextHash = locations["translationSelectionStartTextHash"] as? String ?: return null
        val endParagraph = (locations["translationSelectionEndParagraph"] as? Number)?.toInt() ?: return null
        val endOffset = (locations["translationSelectionEndOffset"] as? Number)?.toInt() ?: return null
        val endTextHash = locations["translationSelectionEndTextHash"] as? String ?: return null
        if (start.chapterIndex < 0 || startParagraph < 0 || endParagraph < startParagraph ||
            startOffset < 0 || endOffset < 0
        ) {
            return null
        }
        return TranslationDecorationAnchor(
            chapterIndex = start.chapterIndex,
            startParagraphIndex = startParagraph,
            startOffset = startOffset,
            startTextHash = startTextHash,
            endParagraphIndex = endParagraph,
            endOffsetExclusive = endOffset,
            endTextHash = endTextHash,
            targetLanguage = targetLanguage,
        )
    }

    /**
     * An unknown mode name gives null; the source offsets are optional.
     */
    internal fun translationHighlightCoverageAnchor(locator: Locator): TranslationHighlightCoverageAnchor? {
        val locations = locator.locations.otherLocations
        val start = NativeChapterLocations.read(locator.locations) ?: return null
        val modeName = locations["translationHighlightCoverageMode"] as? String ?: return null
        val mode = runCatching { NativeTranslationHighlightCoverageMode.valueOf(modeName) }.getOrNull()
            ?: return null
        val startParagraph = (locations["translationHighlightStartParagraph"] as? Number)?.toInt() ?: return null
        val endParagraph = (locations["translationHighlightEndParagraph"] as? Number)?.toInt() ?: return null
        val sourceStart = (locations["translationHighlightSourceStartOffset"] as? Number)?.toInt()
        val sourceEnd = (locations["translationHighlightSourceEndOffset"] as? Number)?.toInt()
        if (start.chapterIndex < 0 || startParagraph < 0 || endParagraph < startParagraph) return null
        return TranslationHighlightCoverageAnchor(
            chapterIndex = start.chapterIndex,
            startParagraphIndex = startParagraph,
            endParagraphIndex = endParagraph,
            mode = mode,
            sourceStartOffset = sourceStart,
            sourceEndOffsetExclusive = sourceEnd,
        )
    }

    internal fun sourceRangeOfPage(page: TextPage): Pair<Int, Int>? {
        val lines = page.lines.filter { line ->
            !line.isTranslationIndicatorLine && line.sourceChapterPosition >= 0 &&
                (line.sourceCharSize > 0 || line.charSize > 0)
        }
        // Prefer source-text lines; a page holding only translation lines falls back to those.
        val source = lines.filter { !it.isTranslation }.ifEmpty { lines }
        if (source.isEmpty()) return null
        val first = source.minOf { it.sourceChapterPosition }
        val last = source.maxOf {
            it.sourceChapterPosition + if (it.sourceCharSize > 0) it.sourceCharSize else it.charSize
        }
        return first to last.coerceAtLeast(first)
    }

    // Looks for the search text in the next and previous chapters and jumps to the first one that contains it.

    private fun tryRecoverByScanningAdjacent(query: String, textBefore: String) {
        // The text before plus the query is looked for first, then the query alone; next chapter
        // before previous. The hit reopens with ordinal 0 and no offset.
        val needle = if (textBefore.isNotEmpty()) textBefore + query else query
        val holder = ReadBook
        val candidates = listOfNotNull(
            holder.nextTextChapter?.let { it.position to it },
            holder.prevTextChapter?.let { it.position to it },
        )
        for ((chapterIndex, chapter) in candidates) {
            val content = chapter.content
            val found = content.indexOf(needle).takeIf { it >= 0 } ?: content.indexOf(query)
            if (found >= 0) {
                pendingSearchHighlight = PendingSearchHighlight(chapterIndex, query, textBefore, 0)
                ReadBook.openChapter(chapterIndex, 0)
                return
            }
        }
    }

    /**
     * Animates a page turn through the page delegate; false at the first or last page or without a
     * delegate.
     */
    private fun turnPageWithCurrentAnimation(forward: Boolean): Boolean {
        val readView = readView ?: return false
        val pageDelegate = readView.pageDelegate ?: return false
        if (if (forward) !readView.pageFactory.hasNext() else !readView.pageFactory.hasPrev()) {
            return false
        }
        if (forward) {
            pageDelegate.turnNextWithAnimation(readView.defaultAnimationSpeed)
        } else {
            pageDelegate.turnPrevWithAnimation(readView.defaultAnimationSpeed)
        }
        return true
    }

    private fun turnToAdjacentLocatorWithCurrentAnimation(
        targetChapterIndex: Int,
        targetChapterPos: Int,
        animated: Boolean,
    ): Boolean {
        if (!animated) return false
        val holder = ReadBook
        val currentChapterIndex = holder.durChapterIndex
        val currentPageIndex = holder.durPageIndex
        val chapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> holder.prevTextChapter
            0 -> holder.curTextChapter
            1 -> holder.nextTextChapter
            else -> null
        } ?: return false
        if (currentPageIndex < 0 || chapter.pageSize <= 0) return false
        val targetPageIndex = chapter.getPageIndexByCharIndex(targetChapterPos)
        val readView = readView
        val windowedDelegate = readView?.pageDelegate as? WindowedPageDelegate
        if (targetChapterIndex == currentChapterIndex) {
            // Pages already held by the delegate's three-page window can be reached directly.
            val offset = targetPageIndex - currentPageIndex
            if (offset >= 0 && offset < 3 && windowedDelegate != null && readView != null &&
                windowedDelegate.turnWithinWindow(offset, targetChapterPos, readView.defaultAnimationSpeed)
            ) {
                return true
            }
        }
        return turnToAdjacentPageWithCurrentAnimation(targetChapterIndex, targetPageIndex, animated)
    }

    /**
     * Only neighbouring chapters qualify; while an animation runs it returns true without starting
     * another.
     */
    private fun turnToAdjacentPageWithCurrentAnimation(
        targetChapterIndex: Int,
        targetPageIndex: Int,
        animated: Boolean,
    ): Boolean {
        if (!animated) return false
        val holder = ReadBook
        val currentChapterIndex = holder.durChapterIndex
        val currentPageIndex = holder.durPageIndex
        val chapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> holder.prevTextChapter
            0 -> holder.curTextChapter
            1 -> holder.nextTextChapter
            else -> null
        } ?: return false
        if (currentPageIndex < 0 || targetPageIndex < 0 || chapter.pageSize <= 0) return false
        val currentChapter = holder.curTextChapter ?: return false
        val animationRunning = readView?.pageDelegate?.isRunning == true
        val turn = resolveAdjacentPageTurn(
            animated,
            currentChapterIndex,
            currentPageIndex,
            currentChapter.pageSize,
            targetChapterIndex,
            targetPageIndex,
            chapter.pageSize,
            animationRunning,
        )
        if (animationRunning) return true
        return when (turn) {
            AdjacentPageTurn.FORWARD -> turnPageWithCurrentAnimation(true)
            AdjacentPageTurn.BACKWARD -> turnPageWithCurrentAnimation(false)
            AdjacentPageTurn.NONE -> false
        }
    }

    private fun uniqueChapterIndexFromHref(locator: Locator): Int? =
        nativeChapterHrefIndex?.uniqueChapterIndex(locator.href.toString())

    /**
     * Starting to scroll cancels pending relayouts; stopping reschedules the stored snapshot and
     * tells the host the viewport settled.
     */
    internal fun updateTranslationScrollState(active: Boolean) {
        if (translationScrollActive == active) return
        translationScrollActive = active
        if (active) {
            translationRelayoutDebounceJob?.cancel()
            cancelCurrentChapterRelayout()
        } else {
            pendingTranslationSnapshot?.let(::scheduleTranslationRelayout)
            onTranslationViewportSettled?.invoke()
        }
    }

    private fun applyTranslationSnapshot(
        fragment: NativeNavigatorFragment,
        translationSnapshot: NativeTranslationSnapshot,
    ) {
        val previousSnapshot = fragment.translationSnapshot
        fragment.translationSnapshot = translationSnapshot
        if (fragment.initialRestoreCompleted &&
            !fragment.sameTranslationLayoutConfig(previousSnapshot, translationSnapshot)
        ) {
            // The layout configuration changed: drop everything paginated under the old one.
            fragment.translationConfigurationRevision += 1
            val holder = ReadBook
            holder.prevTextChapter?.cancelLayout()
            holder.nextTextChapter?.cancelLayout()
            fragment.lookaheadNextChapter?.cancelLayout()
            holder.nextTextChapter = null
            holder.prevTextChapter = null
            fragment.lookaheadNextChapter = null
            fragment.lookaheadIndex = -1
            fragment.lookaheadLoadingIndex = -1
            fragment.adjacentNextLoadingIndex = -1
            fragment.shortBookExactPaginationJob?.cancel()
            fragment.shortBookExactPaginationJob = null
            fragment.shortBookExactPaginationCenterIndex = -1
            fragment.stablePageCountController.invalidateModelForLayoutChange()
        }
        // Before the restore the snapshot only waits; after it, either a relayout is scheduled or
        // only status lines and overlays are refreshed.
        if (!fragment.initialRestoreCompleted) {
            fragment.pendingTranslationSnapshot = translationSnapshot
        } else if (fragment.requiresTranslationRelayout(previousSnapshot, translationSnapshot)) {
            fragment.scheduleTranslationRelayout(translationSnapshot)
        } else {
            fragment.updateTranslationStatusLines(translationSnapshot)
            fragment.readView?.refreshPages()
            fragment.readView?.refreshOverlay()
        }
    }

    /**
     * Resets each source line's status, then marks the last source line of each paragraph that is
     * TRANSLATING or FAILED with its status and batch.
     */
    private fun updateTranslationStatusLines(snapshot: NativeTranslationSnapshot) {
        val holder = ReadBook
        listOfNotNull(
            holder.prevTextChapter,
            holder.curTextChapter,
            holder.nextTextChapter,
        ).forEach { chapter ->
            chapter.pagesSnapshot().forEach { page ->
                page.lines.forEach { line ->
                    if (line.sourceParagraphIdx < 0) return@forEach
                    line.translationStatus = NativeTranslationStatus.ORIGINAL
                    line.translationBatchId = null
                    if (!line.isSourceParagraphEnd || line.isTranslation) return@forEach
                    val paragraph = snapshot.getParagraph(chapter.position, line.sourceParagraphIdx)
                    val status = paragraph?.status ?: return@forEach
                    if (status == NativeTranslationStatus.TRANSLATING ||
                        status == NativeTranslationStatus.FAILED
                    ) {
                        line.translationStatus = paragraph.status
                        line.translationBatchId = paragraph.batchId
                    }
                }
            }
        }
    }

    /**
     * Forwards selection events to whichever listener is set at the time of the event.
     */
    private fun NativeSelectionAdapter.wireListener() {
        this.listener = (object : NativeSelectionAdapter.SelectionListener {
            override fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {
                this@NativeNavigatorFragment.listener?.onSelection(data)
            }

            override fun onSelectionCancelled() {
                this@NativeNavigatorFragment.listener?.onSelectionCancelled()
            }

            override fun onSelectionMenuTransientDismiss() {
                this@NativeNavigatorFragment.listener?.onSelectionMenuTransientDismiss()
            }
        })
    }

    override fun addInputListener(listener: InputListener) {
        this.inputListeners.add(listener)
    }

    /**
     * Group names match the companion constants; unknown groups are ignored, and notes and
     * underlines share highlight handling.
     */
    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        when (group) {
            "underlines" -> applyHighlightDecorations(decorations, group)
            "tts_utterance" -> applyTtsUtteranceDecorations(decorations)
            "tts_token" -> applyTtsTokenDecorations(decorations)
            "note" -> applyHighlightDecorations(decorations, group)
            "search_content" -> applySearchDecorations(decorations)
        }
    }

    /**
     * Applies the reading colors and background, refreshing the reader views
     * according to what changed.
     */

    fun applyReadingBackground(
        textColor: Int,
        linkColor: Int,
        bgColor: Int,
        background: Drawable?,
        headerFooterTextColor: Int,
        backgroundTintAlpha: Float,
        backgroundBlurRadius: Float,
        refreshContent: Boolean,
        refreshThemeStyles: Boolean
    ) {
        // Changes are measured before the new values are written.
        val textColorChanged = ReaderStyleConfig.textColor != textColor
        val linkColorChanged = ReaderStyleConfig.linkColor != linkColor
        val themeColorsChanged = textColorChanged || linkColorChanged || refreshThemeStyles
        val headerColorChanged = HeaderFooterColorProvider.headerFooterTextColor != headerFooterTextColor
        val backgroundSourceUnchanged = ReaderStyleConfig.background === background
        val blurUnchanged = ReaderStyleConfig.backgroundBlurRadius ==
                backgroundBlurRadius.coerceAtLeast(0f)
        ReaderStyleConfig.textColor = textColor
        ReaderStyleConfig.linkColor = linkColor
        ReaderStyleConfig.bgColor = bgColor
        ReaderStyleConfig.background = background
        HeaderFooterColorProvider.headerFooterTextColor = headerFooterTextColor
        // Stored as a percentage. Example: 0.35 becomes 35.
        ReaderStyleConfig.backgroundTintAlpha =
            (backgroundTintAlpha.coerceIn(0f, 1f) * 100).toInt()
        ReaderStyleConfig.backgroundBlurRadius = backgroundBlurRadius.coerceAtLeast(0f)
        val readView = this.readView ?: return
        readView.run {
            // An unchanged background and blur only update the background and cover; otherwise the
            // whole background is rebuilt.
            if (backgroundSourceUnchanged && blurUnchanged) {
                updateBackgroundAndCover()
            } else {
                updateBackground()
            }
            if (textColorChanged || headerColorChanged) {
                if (refreshContent) {
                    this.refreshContent()
                } else {
                    updatePages()
                }
            }
            if (themeColorsChanged) {
                setPageIndex(0, false)
                resetPageCache()
                refreshLayout()
            }
        }
        // After a content refresh with new theme colours, ReadBook's callback jumps back to the
        // current page.
        if (refreshContent && themeColorsChanged) {
            ReadBook.callBack?.jumpToPage()
        }
    }

    fun beginPageDisplayInteraction() {
        // Starts a page-display interaction; cancelPageDisplayInteraction ends it and emits an
        // update when the controller asks.
        stablePageCountController.beginInteraction()
    }

    override suspend fun canAutoNavigateTo(locator: Locator): Boolean {
        return super<OverflowableNavigator>.canAutoNavigateTo(locator)
    }

    fun cancelPageDisplayInteraction() {
        if (stablePageCountController.cancelInteraction()) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    fun chapterPageCount(chapterIndex: Int): Int =
        stablePageCountController.chapterPageCount(chapterIndex)


    fun chapterTitleAt(index: Int): String {
        val chapters = allChapters ?: return ""
        val chapter = chapters.getOrNull(index) ?: return ""
        val title = chapter.title ?: return ""
        return displayChapterTitle(title) ?: ""
    }

    /**
     * The displayed page maps to a chapter and page offset; Int.MAX_VALUE means the last page. The
     * title comes from the contents entry before that page, else the chapter title.
     */
    fun chapterTitleAtDisplayedPage(displayPageIndex: Int): String {
        val target = stablePageCountController.resolveSeekTarget(displayPageIndex)
            ?: return ""
        val chapterFallback = chapterTitleAt(target.chapterIndex)
        val textChapter = listOfNotNull(
            ReadBook.prevTextChapter,
            ReadBook.curTextChapter,
            ReadBook.nextTextChapter,
        ).firstOrNull { it.position == target.chapterIndex } ?: return chapterFallback
        val pages = textChapter.pagesSnapshot()
        if (pages.isEmpty()) return chapterFallback
        val pageIndex = if (target.pageOffset == Int.MAX_VALUE) {
            pages.lastIndex
        } else {
            target.pageOffset.coerceIn(0, pages.lastIndex)
        }
        val sourceStart = sourceRangeOfPage(pages[pageIndex])?.first
            ?: pages[pageIndex].chapterPosition
        return NativeTocTitleResolver.resolve(
            tocTitleAnchors(),
            target.chapterIndex,
            sourceStart
        )?.let { displayChapterTitle(it) } ?: chapterFallback
    }

    /**
     * Bumps the revision and drops every translation cache.
     */
    fun clearTranslationChapterCache() {
        translationSourceRevision.incrementAndGet()
        translationChapterSources.clear()
        translationParagraphsByChapter.clear()
        preparedTranslationLanguagesByChapter.clear()
    }

    /**
     * Same href and progression count as the same page.
     */
    override suspend fun compareLocatorsWhenSamePage(locator: Locator, locator1: Locator): Boolean {
        return if (locator.href == locator1.href &&
            locator.locations.progression == locator1.locations.progression
        )
            true
        else false
    }

    fun createSentenceContextAt(
        chapterIndex: Int,
        chapterPosition: Int,
        selectionLength: Int,
        language: org.readium.r2.shared.util.Language?
    ): NativeSentenceContext? {
        // Only works for the current chapter; a selection from another chapter is logged and
        // ignored.
        if (chapterIndex != ReadBook.durChapterIndex) {
            Log.w(
                "NativeTTS",
                "createSentenceContextAt: chapter changed, selection=$chapterIndex " +
                    "current=${ReadBook.durChapterIndex}"
            )
            return null
        }
        val chapter = ReadBook.curTextChapter ?: return null
        val content = chapter.content
        if (content.isEmpty()) return null

        // Clamp the selection into the chapter text and find the sentence that contains it.
        val selectionPosition = chapterPosition.coerceIn(0, content.lastIndex)
        val sentenceRange = SentenceTokenizer(TextUnit.Sentence, language)
            .tokenize(content)
            .firstOrNull { selectionPosition in it.first..it.last }
            ?: return null
        val contextRange = resolveSentenceTextContext(
            content,
            sentenceRange,
            selectionPosition,
            selectionLength
        ) ?: return null

        val contentLocator = locatorCodec?.encode(chapterIndex, contextRange.sentenceStartInChapter)
            ?: _currentLocator.value
        // Progression is the sentence start divided by the chapter length.
        val totalProgression = contextRange.sentenceStartInChapter.toDouble() / content.length
        val before = content.substring(
            (contextRange.sentenceStartInChapter - 50).coerceAtLeast(0),
            contextRange.sentenceStartInChapter
        )
        val after = content.substring(
            contextRange.sentenceEndExclusiveInChapter,
            (contextRange.sentenceEndExclusiveInChapter + 50).coerceAtMost(content.length)
        )
        val contentText = contextRange.sentence

        val locator = contentLocator.copy(
            locations = contentLocator.locations.copy(progression = totalProgression.toDouble()),
            text = Locator.Text(
                before = before,
                highlight = contentText,
                after = after
            )
        )

        return NativeSentenceContext(
            contentText,
            contextRange.sentenceStartInChapter,
            contextRange.sentenceEndExclusiveInChapter,
            contextRange.selectedTextStartInSentence,
            locator
        )
    }

    fun createSentenceLocatorAt(
        chapterIndex: Int,
        chapterPosition: Int,
        language: org.readium.r2.shared.util.Language?
    ): Locator? = createSentenceContextAt(chapterIndex, chapterPosition, 1, language)?.locator

    /**
     * Builds a sentence locator at a paragraph's source start, only for the current chapter.
     */
    fun createSourceParagraphStartLocator(
        chapterIndex: Int,
        paragraphIndex: Int,
        language: org.readium.r2.shared.util.Language?
    ): Locator? {
        if (chapterIndex != ReadBook.durChapterIndex) return null
        val chapter = ReadBook.curTextChapter ?: return null
        val chapterPosition = sourceParagraphStart(chapterIndex, paragraphIndex) ?: return null
        return createSentenceLocator(chapter, chapterIndex, chapterPosition, language)
    }

    /**
     * Returns (1-based page, page count); other chapters report page 1 of their estimate.
     */
    fun currentChapterPageMetrics(chapterIndex: Int): Pair<Int, Int> {
        if (chapterIndex != ReadBook.durChapterIndex) {
            val pageCount = chapterPageCount(chapterIndex).coerceAtLeast(1)
            return 1 to pageCount
        }
        val chapter = ReadBook.curTextChapter
        val pageCount = if (chapter?.isCompleted == true) {
            chapter.pageSize.coerceAtLeast(1)
        } else {
            chapterPageCount(chapterIndex).coerceAtLeast(chapter?.pageSize ?: 1)
        }
        val pageIndex = ReadBook.durPageIndex.coerceIn(0, pageCount - 1)
        return pageIndex + 1 to pageCount
    }

    /**
     * Lists cached paragraphs of the current chapter with the indices visible on the current page.
     */
    fun currentTranslationViewport(): NativeTranslationViewport {
        val chapterIndex = ReadBook.durChapterIndex
        val visibleIndices = readView?.curPage?.contentTextView
            ?.getVisibleParagraphIndices(chapterIndex)
            ?: emptySet()
        return NativeTranslationViewport(
            translationParagraphsByChapter[chapterIndex].orEmpty(),
            visibleIndices
        )
    }

    /**
     * The end is inclusive. Example: a source range (100, 135) gives 100..134.
     */
    internal fun currentVisiblePageRange(): NativeVisiblePageRange? {
        val textChapter = ReadBook.curTextChapter ?: return null
        val page = textChapter.pagesSnapshot().getOrNull(ReadBook.durPageIndex) ?: return null
        val range = sourceRangeOfPage(page)
        val start = (range?.first ?: page.chapterPosition).coerceAtLeast(0)
        val exclusiveEnd = range?.second ?: (page.chapterPosition + page.charSize)
        return NativeVisiblePageRange(
            ReadBook.durChapterIndex.coerceAtLeast(0),
            start,
            (exclusiveEnd - 1).coerceAtLeast(start)
        )
    }

    fun decodeCfiRange(cfi: String): NativeChapterRange? = locatorCodec?.decodeRangeCfi(cfi)

    /**
     * Online links are handled first by matching the target chapter href; the rest resolve through
     * the anchor table.
     */
    fun dispatchLinkClick(
        anchorTable: AnchorTable?,
        linkType: LinkType,
        rawHref: String,
        fromChapter: Int,
        anchorRect: Rect,
    ) {
        val onlineChapterSource = this.onlineChapterSource
        val htmlChapter = getTextChapterByIndex(fromChapter)?.htmlChapter
        if (onlineChapterSource != null && htmlChapter != null) {
            val targetHref = rawHref.substringBefore('#')
            val targetChapter = if (targetHref == htmlChapter.href.substringBefore('#')) {
                fromChapter
            } else {
                onlineChapterSource.catalog.chapters.indexOfFirst { it.href.substringBefore('#') == targetHref }
            }
            if (targetChapter >= 0) {
                // The fragment is URL-decoded before the anchor lookup.
                val fragment = Uri.decode(rawHref.substringAfter('#', ""))
                val anchorPos = getTextChapterByIndex(targetChapter)
                    ?.htmlChapter
                    ?.anchorIndex
                    ?.anchorPositions
                    ?.get(fragment)
                if (fragment.isNotBlank() && anchorPos == null) {
                    // 锚点尚不可用：记下片段，先打开目标章节
                    pendingTocFragment = fragment
                    ReadBook.openChapter(targetChapter, 0)
                } else {
                    openResolvedPosition(targetChapter, anchorPos ?: 0)
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                }
                return
            }
        }
        if (linkType == LinkType.External) {
            listener?.onExternalLink(rawHref)
            return
        }
        // 按强制模式改写脚注链接的类型
        val type = when (footnoteForceMode) {
            FootnoteForceMode.AUTO -> linkType
            FootnoteForceMode.ALWAYS_POPUP -> when (linkType) {
                LinkType.FootnoteJump, LinkType.FootnotePopup -> LinkType.FootnotePopup
                else -> linkType
            }
            FootnoteForceMode.ALWAYS_JUMP -> when (linkType) {
                LinkType.FootnoteJump, LinkType.FootnotePopup -> LinkType.FootnoteJump
                else -> linkType
            }
        }
        // A FootnoteJump reports the current and target locators before moving.
        val resolution = anchorTable?.resolve(fromChapter, rawHref, type)
        if (shouldFallbackUnresolvedInternalLink(type, resolution != null)) {
            goToHref(rawHref, false)
            return
        }
        if (resolution == null) return
        when (resolution) {
            is AnchorTable.LinkTarget.External -> {
                listener?.onExternalLink(resolution.url)
            }
            is AnchorTable.LinkTarget.FootnotePopup -> {
                listener?.onFootnoteActivated(
                    FootnoteContent(resolution.content.html, resolution.content.title, resolution.content.sourceXhtmlHref),
                    anchorRect,
                )
            }
            is AnchorTable.LinkTarget.FootnoteJump -> {
                val from = _currentLocator.value
                val to = locatorFromChapterPos(resolution.chapterIndex, resolution.chapterPos)
                listener?.onFootnoteJumped(from, to)
                openResolvedPosition(resolution.chapterIndex, resolution.chapterPos)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            is AnchorTable.LinkTarget.Internal -> {
                openResolvedPosition(resolution.chapterIndex, resolution.chapterPos)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
        }
    }

    /**
     * Current chapters use the real page; others estimate from progression. Example: progression
     * 0.5 in 12 pages gives page 6.
     */
    fun displayedGlobalPageIndex(locator: Locator): Int {
        val chapterIndex = NativeChapterLocations.read(locator.locations)
            ?.chapterIndex
            ?.takeIf { it >= 0 && it < ReadBook.chapterSize }
            ?: ReadBook.durChapterIndex.coerceAtLeast(0)
        val isCurrent = chapterIndex == ReadBook.durChapterIndex
        val chapter = ReadBook.curTextChapter.takeIf { isCurrent }
        val completed = chapter != null && chapter.isCompleted
        val pageCount = if (completed) {
            chapter!!.pageSize.coerceAtLeast(1)
        } else {
            chapterPageCount(chapterIndex).coerceAtLeast(1)
        }
        // 非当前章节按 progression 估算页码
        val pageIndex = if (isCurrent) {
            ReadBook.durPageIndex.coerceIn(0, pageCount - 1)
        } else {
            val progression = locator.locations.progression?.coerceIn(0.0, 1.0) ?: 0.0
            (progression * pageCount).toInt().coerceIn(0, pageCount - 1)
        }
        return stablePageCountController.displayPageIndex(chapterIndex, pageIndex, pageCount, completed)
    }

    override suspend fun firstVisibleElementLocator(): Locator {
        val textChapter = ReadBook.curTextChapter
        if (textChapter == null) {
            Log.d("NativeTTS", "firstVisibleElementLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        val pageSize = textChapter.pageSize
        if (pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleElementLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        // The page index is clamped into the chapter's pages.
        val pageIndex = ReadBook.durPageIndex.coerceIn(0, textChapter.pages.lastIndex)
        val page = textChapter.pages[pageIndex]
        // 优先取第一行正文，找不到时再接受译文行
        val line = page.lines.firstOrNull {
            !it.isTitle && !it.isTranslation && !it.isTranslationIndicatorLine
        } ?: page.lines.firstOrNull {
            !it.isTitle && !it.isTranslationIndicatorLine
        }

        val safeChapterPos = line?.sourceChapterPosition
            ?.takeIf { it >= 0 }
            ?: page.chapterPosition
        Log.d("NativeTTS", "firstVisibleElementLocator: pageIdx=$pageIndex chapterPos=$safeChapterPos" +
                " chapterIndex=${ReadBook.durChapterIndex}")
        val locatorCodec = this.locatorCodec
        if (locatorCodec != null) {
            val locator = locatorCodec.encode(ReadBook.durChapterIndex, safeChapterPos)
            Log.d("NativeTTS", "firstVisibleElementLocator: codec.encode result=${locator?.toJSON()}")
            if (locator != null) return locator
        } else {
            Log.d("NativeTTS", "firstVisibleElementLocator: codec=null")
        }
        Log.d("NativeTTS", "firstVisibleElementLocator: returning _currentLocator=${_currentLocator.value.toJSON()}")
        return _currentLocator.value
    }

    override suspend fun firstVisibleFullySentenceLocator(): Locator {
        // 滚动模式下优先使用朗读位置（需其章节已加载）
        val readAloudPos = if (isScrollMode()) {
            readView?.readAloudPos?.takeIf {
                ReadBook.textChapterAt(it.first - ReadBook.durChapterIndex) != null
            }
        } else {
            null
        }
        val chapterIndex = readAloudPos?.first ?: ReadBook.durChapterIndex
        val _textChapter = ReadBook.textChapterAt(chapterIndex - ReadBook.durChapterIndex)
        if (_textChapter == null) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        val pageSize = _textChapter.pageSize
        if (pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        // Unfinished layouts return the current locator.
        if (!_textChapter.isCompleted) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: layout incomplete, returning _currentLocator")
            return _currentLocator.value
        }
        val pageIndex = if (readAloudPos != null) {
            val readAloudLine = readAloudPos.second
            _textChapter.getPageIndexByCharIndex(
                readAloudLine.sourceChapterPosition.takeIf { it >= 0 } ?: readAloudLine.chapterPosition
            ).coerceIn(0, _textChapter.pages.lastIndex)
        } else {
            ReadBook.durPageIndex.coerceIn(0, _textChapter.pages.lastIndex)
        }
        val page = _textChapter.pages[pageIndex]
        val firstFullyVisibleLine = readAloudPos?.second ?: page.lines.firstOrNull {
            !it.isTitle && !it.isTranslationIndicatorLine
        }
        // 译文行回到其原文段落开头；否则用原文位置，再退回行位置与页位置
        val sentenceStart = firstFullyVisibleLine
            ?.takeIf { it.isTranslation }
            ?.sourceParagraphIdx
            ?.takeIf { it >= 0 }
            ?.let { sourceParagraphStart(chapterIndex, it) }
            ?: firstFullyVisibleLine?.sourceChapterPosition?.takeIf { it >= 0 }
            ?: firstFullyVisibleLine?.chapterPosition
            ?: page.chapterPosition
        val content = _textChapter.content
        val textLen = content.length
        val sentence = createSentenceLocator(
            textChapter = _textChapter,
            chapterIndex = chapterIndex,
            chapterPosition = sentenceStart,
            language = publication.metadata.language,
        )
        if (sentence != null) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: sentence=${sentence.text.highlight?.take(30)}")
            return sentence
        }

        // NOTE: 构建 fallback locator，注入 before/highlight 文本
        val before = if (sentenceStart > 0) {
            content.substring((sentenceStart - 50).coerceAtLeast(0), sentenceStart)
        } else {
            ""
        }
        // Without a line, 100 characters are taken.
        val effectiveCharSize = firstFullyVisibleLine?.charSize ?: 100
        val end = (sentenceStart + effectiveCharSize).coerceAtMost(textLen)
        val highlight = content.substring(sentenceStart, end)
        // NOTE: 计算 progression
        val progression = if (textLen > 0) {
            (sentenceStart.toDouble() / textLen).coerceIn(0.0, 1.0)
        } else 0.0

        Log.d("NativeTTS", "firstVisibleFullySentenceLocator: scroll=${isScrollMode()}" +
                " chapterIndex=$chapterIndex pageIdx=$pageIndex" +
                " chapterPos=$sentenceStart contentLen=$textLen progression=$progression" +
                " before=${before.takeLast(20)} highlight=${highlight.take(30)}")

        val locatorCodec = this.locatorCodec
        if (locatorCodec != null) {
            val codecLoc = locatorCodec.encode(chapterIndex, sentenceStart)
            if (codecLoc != null) {
                val withText = codecLoc.copy(
                    locations = codecLoc.locations.copy(progression = progression),
                    text = Locator.Text(before, highlight)
                )
                Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec result=${withText.toJSON()}")
                return withText
            }
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec.encode returned null")
        } else {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec=null")
        }
        val resultLoc = _currentLocator.value.copy(
            locations = _currentLocator.value.locations.copy(progression = progression),
            text = Locator.Text(before, highlight)
        )
        Log.d("NativeTTS", "firstVisibleFullySentenceLocator: fallback result=${resultLoc.toJSON()}")
        return resultLoc
    }

    override val publicationView: View
        get() = readView ?: requireView()


    /**
     * Mode 1 turns volume-key page turns without animation.
     */
    val shouldAnimateVolumeKeyPageTurn: Boolean
        get() = ReadBook.volumeKeyPageTurnMode != 1

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val android = ReadBook
        val tag = "TTS_AUTO_TURN"
        Log.d(tag, "Navigator.go ENTER href=${locator.href} text=${locator.text.highlight?.take(20)} progression=${locator.locations.progression} position=${locator.locations.position} ReadBook.durChapterIndex=${android.durChapterIndex} durPageIndex=${android.durPageIndex}")
        // A user fling in progress wins over navigation requests.
        val delegate = readView?.pageDelegate as? FlingPageDelegate
        if (delegate?.isUserFling == true) {
            Log.d(tag, "Navigator.go aborted user fling before locator navigation")
            return false
        }
        // Contents entries go through goToHref.
        catalogHref(locator.href.toString(), locator.locations.fragments, locator.text.highlight)
            ?.let { return goToHref(it, animated) }
        // Translation selections go to their chapter or page.
        val decorationAnchor = translationDecorationAnchor(locator)
        if (decorationAnchor != null &&
            translationSnapshot.enabled &&
            translationSnapshot.targetLanguage.equals(decorationAnchor.targetLanguage, ignoreCase = true)
        ) {
            if (decorationAnchor.chapterIndex != android.durChapterIndex) {
                pendingHighlightJumpLocator = locator
                val startPos = NativeChapterLocations.read(locator.locations)?.startOffset ?: 0
                android.openChapter(decorationAnchor.chapterIndex, startPos)
                return true
            }
            val chapter = android.curChapter
            if (chapter != null && isTranslationDecorationVisible(decorationAnchor)) {
                val targetPage = findTranslationDecorationPage(chapter, decorationAnchor)
                if (targetPage >= 0) {
                    android.skipToPage(targetPage)
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                    return true
                }
            }
        }
        // Coverage anchors are only honoured while translation-only highlighting is active.
        val coverageAnchor = translationHighlightCoverageAnchor(locator)
            ?.takeIf {
                translationSnapshot.enabled &&
                    it.mode == NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY
            }
        if (coverageAnchor != null) {
            if (coverageAnchor.chapterIndex != android.durChapterIndex) {
                pendingHighlightJumpLocator = locator
                val startPos = NativeChapterLocations.read(locator.locations)?.startOffset ?: 0
                android.openChapter(coverageAnchor.chapterIndex, startPos)
                return true
            }
            val chapter = android.curChapter
            val targetPage = chapter?.let { findTranslationCoveragePage(it, coverageAnchor) } ?: -1
            if (targetPage >= 0) {
                android.skipToPage(targetPage)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        // A codec decode wins over the remaining paths.
        val codec = locatorCodec
        if (codec != null) {
            val pair = codec.decode(locator)
            if (pair != null) {
                val (chapterIndex, chapterPos) = pair
                val currentChapter = android.durChapterIndex
                Log.d(tag, "Navigator.go CODEC chapterIndex=$chapterIndex chapterPos=$chapterPos (cur=$currentChapter)")
                if (turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated)) {
                    return true
                }
                if (chapterIndex != android.durChapterIndex) {
                    Log.d(tag, "Navigator.go → openChapter($chapterIndex, $chapterPos)")
                    android.openChapter(chapterIndex, chapterPos)
                } else {
                    val targetPage = android.curChapter?.getPageIndexByCharIndex(chapterPos) ?: 0
                    Log.d(tag, "Navigator.go → skipToPage($targetPage) chapterPos=$chapterPos")
                    android.skipToPage(targetPage)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        // Then the fragment's own chapter and offset.
        nativePageLocatorTarget(locator.locations.otherLocations, android.chapterCount)?.let { (chapterIndex, chapterPos) ->
            if (turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated)) {
                return true
            }
            if (chapterIndex != android.durChapterIndex) {
                android.openChapter(chapterIndex, chapterPos)
            } else {
                android.skipToPage(android.curChapter?.getPageIndexByCharIndex(chapterPos) ?: 0)
            }
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }

        // Partial CFIs are resolved in the background.
        if (requiresCfiHighlightResolution(locator)) {
            resolveAndGoToCfiHighlight(locator, animated)
            return true
        }

        val chapterIndex = locator.locations.otherLocations["chapterIndex"]?.let { (it as? Number)?.toInt() }
        val charOffset = locator.locations.otherLocations["charOffsetInChapter"]?.let { (it as? Number)?.toInt() }
        val hasText = !locator.text.highlight.isNullOrEmpty()

        // Text, or missing or invalid offsets, take the href path.
        if (hasText || chapterIndex == null || charOffset == null || chapterIndex !in 0 until android.chapterCount) {
            if (!locator.href.path.isNullOrBlank() && locator.href.toString() != "placeholder") {
                val resolved = resolveChapterIndexFromLocator(locator)
                if (resolved != null) {
                    if (!locator.text.highlight.isNullOrEmpty()) {
                        val currentChapterIdx = android.durChapterIndex
                        if (resolved != currentChapterIdx) {
                            // Only the neighbouring chapters are laid out, so only they can be searched.
                            val chapterDelta = resolved - android.durChapterIndex
                            val targetChapter = when (chapterDelta) {
                                1 -> android.nextChapter
                                -1 -> android.prevChapter
                                else -> null
                            }
                            val targetContent = targetChapter?.content.orEmpty()
                            val localOffset = locateHighlightInChapter(targetContent, locator, targetChapter?.position)
                            if (localOffset >= 0 &&
                                turnToAdjacentLocatorWithCurrentAnimation(resolved, localOffset, animated)
                            ) {
                                return true
                            }
                            pendingHighlightJumpLocator = locator
                            android.openChapter(resolved, localOffset.coerceAtLeast(0))
                        } else {
                            val chapter = android.curChapter
                            if (chapter != null && chapter.pageSize > 0) {
                                val localOffset = locateHighlightInChapter(
                                    chapter.content,
                                    locator,
                                    chapter.position
                                )
                                if (localOffset >= 0) {
                                    val targetPage = chapter.getPageIndexByCharIndex(localOffset)
                                    if (turnToAdjacentLocatorWithCurrentAnimation(resolved, localOffset, animated)) {
                                        return true
                                    }
                                    android.skipToPage(targetPage)
                                } else {
                                    Log.w(tag, "Navigator.go highlight exact position unavailable in chapter=$resolved")
                                    return false
                                }
                            }
                        }
                        emitCurrentLocator()
                        paginationListener?.onPageChanged(_currentLocator.value)
                        return true
                    }
                    goToChapterProgression(resolved, locator.locations.progression ?: 0.0)
                    return true
                }
            }
            // Fall back to the progression within the current chapter.
            val currentChapter = android.curChapter ?: return false
            val progression = locator.locations.progression ?: 0.0
            val safeTotalPages = currentChapter.pageSize.coerceAtLeast(1)
            // Example: progression 0.5 in 9 pages gives page 4.
            val targetPage = (progression * safeTotalPages).toInt().coerceIn(0, safeTotalPages - 1)
            if (turnToAdjacentPageWithCurrentAnimation(android.durChapterIndex, targetPage, animated)) {
                return true
            }
            android.skipToPage(targetPage)
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }

        // Another chapter is opened at the offset; the current one moves to its page.
        if (chapterIndex != android.durChapterIndex) {
            pendingCharOffsetJump = charOffset
            android.openChapter(chapterIndex, charOffset)
        } else {
            val targetPage = android.curChapter?.getPageIndexByCharIndex(charOffset) ?: 0
            android.skipToPage(targetPage)
        }
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    /**
     * Animates when possible, else steps back through ReadBook.
     */
    override fun goBackward(animated: Boolean): Boolean {
        if (animated && turnPageWithCurrentAnimation(forward = false)) {
            return true
        }
        val moved = ReadBook.moveToPrevPage()
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }

    override fun goForward(animated: Boolean): Boolean {
        if (animated && turnPageWithCurrentAnimation(forward = true)) {
            return true
        }
        val moved = ReadBook.moveToNextPage()
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }

    fun goLeft(animated: Boolean): Boolean = goBackward(animated)

    fun goRight(animated: Boolean): Boolean = goForward(animated)

    /**
     * The first chapter with the exact trimmed title is opened at its start.
     */
    fun goToChapterByTitle(title: String): Boolean {
        val normalizedTitle = title.trim()
        if (normalizedTitle.isEmpty()) return false
        val chapters = allChapters ?: return false
        val index = chapters.indexOfFirst { it.title.trim() == normalizedTitle }
        if (index < 0) return false
        // An empty chapter (start == end) is skipped in favour of the next one.
        val targetIndex = chapters[index].let { chapter ->
            if (chapter.start != null &&
                chapter.end != null &&
                chapter.start == chapter.end &&
                index + 1 < chapters.size
            ) {
                index + 1
            } else {
                index
            }
        }
        return goToChapterProgression(targetIndex, 0.0)
    }

    /**
     * Seeks bracket the controller; another chapter keeps the page offset pending.
     */
    fun goToChapterPageOffset(chapterIndex: Int, pageOffset: Int, targetDisplayPageIndex: Int): Boolean {
        val android = ReadBook
        val chapterCount = android.chapterCount
        if (chapterIndex !in 0 until chapterCount) return false
        val targetPage = pageOffset.coerceAtLeast(0)
        stablePageCountController.beginSeek(targetDisplayPageIndex)
        if (chapterIndex == android.durChapterIndex) {
            val chapter = android.curChapter
            if (chapter != null && chapter.pageSize > 0) {
                val safePage = targetPage.coerceIn(0, chapter.pageSize - 1)
                android.skipToPage(safePage)
                stablePageCountController.settleSeek(chapterIndex, safePage)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                if (stablePageCountController.endInteraction()) {
                    _pageCountUpdates.tryEmit(Unit)
                }
                return true
            }
        }
        pendingChapterPageOffset = targetPage
        pendingChapterProgression = null
        android.openChapter(chapterIndex, 0)
        return true
    }

    /**
     * Example: 0.5 in 9 pages gives page 4.
     */
    fun goToChapterProgression(chapterIndex: Int, progressionInChapter: Double): Boolean {
        val android = ReadBook
        val chapterCount = android.chapterCount
        if (chapterIndex !in 0 until chapterCount) return false
        val safeProgression = progressionInChapter.coerceIn(0.0, 1.0)
        if (chapterIndex == android.durChapterIndex) {
            val chapter = android.curChapter
            if (chapter != null && chapter.pageSize > 0) {
                val targetOffset = (safeProgression * chapter.pageSize).toInt()
                    .coerceIn(0, chapter.pageSize - 1)
                android.skipToPage(targetOffset)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        pendingChapterProgression = safeProgression
        android.openChapter(chapterIndex, 0)
        return true
    }

    fun goToDisplayedPage(displayPageIndex: Int): Boolean {
        val target = stablePageCountController.resolveSeekTarget(displayPageIndex) ?: return false
        return goToChapterPageOffset(
            chapterIndex = target.chapterIndex,
            pageOffset = target.pageOffset,
            targetDisplayPageIndex = target.displayPageIndex
        )
    }

    /**
     * The anchor table wins for fragments; then the chapter list.
     */
    fun goToHref(href: String, animated: Boolean): Boolean {
        val controller = ReaderEngineState
        val book = ReadBook.book ?: return false

        val (targetBaseHref, targetFragment) = splitCatalogHref(href)

        val targetHrefIndex = tocChapterIndexByHref[href]
        if (targetFragment.isNotEmpty()) {
            val fragmentId = if (targetHrefIndex != null) {
                "#$targetFragment"
            } else {
                "$targetBaseHref#$targetFragment"
            }
            val table = controller.anchorTable
            val resolved = table?.resolve(targetHrefIndex ?: ReadBook.durChapterIndex, fragmentId, LinkType.Internal)
                as? AnchorTable.LinkTarget.Internal
            if (resolved != null) {
                if (resolved.chapterIndex == ReadBook.durChapterIndex) {
                    val tc = ReadBook.curTextChapter
                    ReadBook.jumpToPage(tc?.getPageIndexByCharIndex(resolved.chapterPos) ?: 0)
                } else {
                    pendingCharOffsetJump = resolved.chapterPos
                    ReadBook.jumpTo(resolved.chapterIndex, resolved.chapterPos)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        val chapters = allChapters ?: run {
            val bookChapterRepository = controller.bookChapterRepository
            val book = ReadBook.book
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
        val targetListIndex = when {
            txtTarget -> txtCatalogTargetListIndex(targetFragment, chapters.map { it.index }) ?: -1
            targetHrefIndex != null -> targetHrefIndex
            else -> nativeChapterHrefIndex.firstIndexOf(targetBaseHref) ?: -1
        }
        val targetChapter = chapters.getOrNull(targetListIndex)
        if (targetListIndex >= 0 && targetChapter != null) {
            // A zero-length chapter moves on to the next one.
            if (targetChapter.start != null && targetChapter.end != null && targetChapter.start == targetChapter.end) {
                val nextIndex = targetListIndex + 1
                if (nextIndex < chapters.size) {
                    ReadBook.jumpTo(nextIndex, 0)
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                    return true
                }
            }
            pendingTocFragment = targetFragment.takeIf { it.isNotEmpty() }
            ReadBook.jumpTo(targetListIndex, 0)
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }

        // Online books report a failed navigation.
        if (onlineChapterSource != null) {
            paginationListener?.onOnlineChapterNavigationState(
                OnlineChapterNavigationState(
                    chapterUrl = targetBaseHref,
                    status = OnlineChapterNavigationState.Status.FAILED
                )
            )
        }

        return false
    }

    fun goToNextChapter(animated: Boolean): Boolean {
        val changed = ReadBook.moveToNextChapter(upContent = true)
        if (!changed) {
            return false
        }
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    /**
     * Only moves when the previous laid-out chapter is the previous visible one.
     */
    fun goToPreviousChapter(animated: Boolean, toLast: Boolean): Boolean {
        val previousVisibleIndex =
            previousVisibleChapterIndex(
                centerIndex = ReadBook.durChapterIndex,
                chapterCount = ReadBook.chapterSize,
                hiddenChapterIndices = hiddenEmptyChapterIndices,
            ) ?: return false
        val previousChapter = ReadBook.prevTextChapter
        if (previousChapter == null || previousChapter.position != previousVisibleIndex) {
            return false
        }
        val changed = ReadBook.moveToPrevChapter(upContent = true, toLast = toLast)
        if (!changed) {
            return false
        }
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    /**
     * Example: 0.5 of 200 pages gives page 100.
     */
    fun goToTotalProgression(progression: Double): Boolean {
        val pageCount = totalPagesEstimated()
        if (pageCount <= 0) {
            return false
        }
        val clamped = progression.coerceIn(0.0, 1.0)
        val targetPage = (clamped * pageCount).toInt().coerceIn(0, pageCount - 1)
        return goToDisplayedPage(targetPage)
    }

    /**
     * Builds highlight text from source and translation parts for translation decorations.
     */
    fun highlightTextForLocator(locator: Locator): Locator.Text? {
        val position = NativeChapterLocations.read(locator.locations) ?: return null
        val chapter = highlightDecorationCachedChapters().firstOrNull { it.position == position.chapterIndex } ?: return null
        val paragraphs = translationParagraphsByChapter[position.chapterIndex]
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
        val sourceStart = coverageAnchor?.sourceStartOffset ?: position.startOffset
        val sourceEnd = coverageAnchor?.sourceEndOffsetExclusive ?: position.endOffset
        if (includeSource && (sourceEnd == null || sourceStart < 0 || sourceEnd <= sourceStart || sourceEnd > content.length)) {
            return null
        }
        val parts = ArrayList<String>()
        paragraphs.forEachIndexed { index, paragraph ->
            if (includeSource && sourceEnd != null) {
                val nextStart = paragraphs.getOrNull(index + 1)?.startOffset ?: content.length
                val start = maxOf(sourceStart, paragraph.startOffset)
                val end = minOf(sourceEnd, nextStart)
                if (start < end) {
                    parts.add(content.substring(start, end).trim('\r', '\n'))
                }
            }
            if (decorationAnchor != null) {
                val paragraphIndex = paragraph.paragraphIndex
                if (decorationAnchor.startParagraphIndex <= paragraphIndex && paragraphIndex <= decorationAnchor.endParagraphIndex) {
                    val state = translationSnapshot.getParagraph(position.chapterIndex, paragraph.paragraphIndex) ?: return null
                    val translated = state.translation ?: return null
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
                if (coverageAnchor.startParagraphIndex <= paragraphIndex && paragraphIndex < coverageAnchor.endParagraphIndex) {
                    val state = translationSnapshot.getParagraph(position.chapterIndex, paragraph.paragraphIndex) ?: return null
                    val translated = state.translation ?: return null
                    parts.add(translated)
                }
            }
        }
        val text = parts.filter { it.isNotEmpty() }.joinToString("\n").takeIf { it.isNotEmpty() } ?: return null
        return Locator.Text(null, text)
    }

    fun isInitialRestoreComplete(): Boolean = initialRestoreCompleted

    /**
     * Fast href check first, then page range or line viewport.
     */
    override suspend fun isLocatorVisible(locator: Locator): Boolean {
        // locator 与当前 position 基本一致（同章内）用快速路径
        val current = _currentLocator.value
        val tc = ReadBook.curTextChapter
        val isNearby = locator.href == current.href ||
            (tc != null && isLocatorInCurrentChapter(locator, tc))
        if (!isNearby) return false

        if (isTxtBook) {
            val txtPosition = NativeChapterLocations.read(locator.locations)?.chapterIndex
                ?: (locator.locations.position?.minus(1)?.takeIf { it >= 0 })
            if (txtPosition != null && txtPosition != ReadBook.durChapterIndex) {
                return false
            }
        }

        if (tc == null) return true

        // 精准判断：用 charOffset 定位目标所在页，判断目标是否在可视区域内
        val chapterSize = tc.pageSize
        if (chapterSize <= 0) return true
        val chapterPos = resolveLocatorChapterPosition(
            content = tc.content,
            exactStart = (locator.locations.otherLocations["charOffsetInChapter"] as? Number)?.toInt(),
            before = locator.text.before,
            highlight = locator.text.highlight,
            after = locator.text.after,
            progression = locator.locations.progression,
        )
        if (chapterPos < 0) return true

        val zoom1Page: Int
        val pageStart: Int
        val pageEnd: Int
        run {
            zoom1Page = ReadBook.durPageIndex.coerceIn(0, tc.pages.size - 1)
            val page = tc.pages[zoom1Page]
            val sourceRange = sourceRangeOfPage(page)
            pageStart = sourceRange?.first ?: page.chapterPosition
            pageEnd = sourceRange?.second ?: (page.chapterPosition + page.charSize)
        }

        val targetPage = tc.getPageIndexByCharIndex(chapterPos)
        val page2 = readView
        val delegate = page2?.pageDelegate
        val cur = page2?.curPage
        val contentView = cur?.contentTextView
        val viewport: TtsLineViewport? =
            if (delegate is FlingPageDelegate && page2 != null && cur != null && contentView != null) {
                contentView.lineViewport(targetPage - zoom1Page, chapterPos)
            } else {
                null
            }
        val inVisible = viewport?.isFullyVisible
            ?: (pageStart <= chapterPos && chapterPos < pageEnd)

        if (inVisible != lastVisibleState) {
            Log.d("TTS_DEBUG", "isLocatorVisible CHANGED: visible=${lastVisibleState}->${inVisible}, chapterPos=$chapterPos, durPageIdx=$zoom1Page, targetPageIdx=$targetPage, viewport=$viewport, pageRange=[$pageStart,$pageEnd), contentLen=${tc.content.length}, text=${locator.text.highlight?.take(15)}")
            lastVisibleState = inVisible
        }
        return inVisible
    }

    // Page mode 3 is the scrolling layout.

    fun isScrollMode(): Boolean = ReaderStyleConfig.pageAnim == 3


    /**
     * True after the restore for precise positions.
     */
    fun mayPersistCurrentProgress(locator: Locator): Boolean =
        initialRestoreCompleted &&
            NativeProgressPersistencePolicy.hasPrecisePosition(isTxtBook, locator.locations.otherLocations)

    /**
     * The saved locator wins over the arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Capture reading position before recreation
        initialLocator = savedInstanceState?.getParcelable<Locator>("native_current_locator")
            ?: arguments?.getParcelable("native_initial_locator")
        // Seed the persistence cursor from the open-time locator.
        lastRestorableLocator = initialLocator

        bookFilePath = arguments?.getString("native_book_file_path")

        if (initialLocator != null) {
            _currentLocator.value = initialLocator!!
        }

        // Startup log
        Log.d("NativeBoot", "NativeNavigatorFragment.onCreate bookFilePath=$bookFilePath initLocator=${initialLocator?.href} args=${arguments?.keySet()}")
        Log.d("NativeBoot", "restore native locator: saved=${savedInstanceState?.containsKey("native_current_locator") == true}")
    }

    /**
     * Builds the ReadView and its listeners.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // A session is opened once per fragment. onDestroy closes it with the same id, and
        // onDestroyView checks it to decide whether the shared book state still belongs here.
        if (epubSessionId == null) bookFilePath?.let { epubSessionId = EpubFile.openSession(it) }
        // Reset app-level reader singletons that hold a previous book's state.
        ReadBook.callBack            = null
        ReadBook.book                  = null
        ReadBook.clearBookData()
        ReadBook.durChapterIndex      = 0
        ReadBook.durPageIndex         = 0
        ReadBook.durChapterPos        = 0
        ReadBook.durChapterPos      = 0
        ReadBook.chapterList           = null
        ReaderEngineState.reset()
        Log.d("NativeBoot",
            "NativeNavigatorFragment.onCreateView begin hostIsCallback=${requireActivity() is ReadView.ReadViewCallback}")
        val rv = ReadView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            onScrollAnimationStateChanged =
                    ReadView.OnScrollAnimationStateChangedListener {
                        // Translation relayout waits until scroll animation ends.
                        if (translationSnapshot.active && !it) {
                            flushPendingTranslationRelayout()
                        }
                    }
            onTextSelectionStarted = {
                selectionController?.onSelectionStartedFromReadView()
            }
        }
        readView = rv
        // A tap in the page's middle (neither edge turns) asks the host to show or hide its menus; a refresh after the view
        // changed size (refreshLayout, from viewportLayoutListener) lays the chapters out again for it at the reading position.
        rv.callBack = object : ReadView.ReadViewCallback {
            override fun onPageTap() = requestMenuToggle(this@NativeNavigatorFragment)
            override fun onRefresh() { refreshViewportIfNeeded() }
        }
        // A long press selects text: the host's text-action menu (ReaderActivity) shows it, a tap clears it.
        rv.setReadViewCallback(object : readview.ScrollTriggerState {
            override fun onTouch(event: MotionEvent) = Unit
            override fun onClick(event: MotionEvent, touchInfo: touch.TouchInfo?) = false
            override fun onLongPressEmpty() = Unit
            override fun hideTextActionMenu() { (activity as? ContentTextView.ContentTextCallback)?.onCancelSelect() }
            override fun showTextActionMenu() { (activity as? ContentTextView.ContentTextCallback)?.showTextActionMenu() }
        })
        val touchTouchSlop =
                android.view.ViewConfiguration.get(requireContext()).scaledTouchSlop
        var touchDownX = 0f
        var touchDownY = 0f
        var touchIsScroll = false
        // Only taps go to the detector.
        rv.setOnTouchListener { view, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                    touchIsScroll = false
                    selectionController?.onTextSelectionTouchDown(event.x, event.y)
                    false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(event.x - touchDownX)
                    val dy = Math.abs(event.y - touchDownY)
                    if (!touchIsScroll && (dx > touchTouchSlop || dy > touchTouchSlop)) {
                        // Feed MOVE to ReadView so GestureDetector can detect scroll
                        touchIsScroll = rv.scrollDetector.onTouchEvent(event)
                    }
                    selectionController?.onTextSelectionTouchMove(event.x, event.y)
                    false
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    if (touchIsScroll) {
                        selectionController?.onTextSelectionTouchUp()
                        false
                    } else {
                        android.util.Log.w(
                                "TapToPage",
                                "Delivering tap to GestureDetector"
                        )
                        val handled = rv.scrollDetector.onTouchEvent(event)
                        android.util.Log.w("TapToPage", "GestureDetector handled=$handled")
                        handled
                    }
                }
                else -> false
            }
        }
        activeReadView = rv
        val wrapper = TouchInterceptingFrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            shouldInterceptProvider = { selectionController?.hasTextSelection() == true }
            shouldPassThroughTapProvider = { x, y ->
                activeSelectionController?.shouldPassThroughTap(x, y, rv) == true
            }
            onTouchStateChanged = { active ->
                notifyTouchStateChanged(this@NativeNavigatorFragment, active)
                selectionController?.setReaderGestureActive(active)
                if (!active) {
                    selectionController?.notifyInterceptedSelectionIfNeeded()
                }
            }
            onIntercepted = {
                selectionController?.onReaderGestureIntercepted()
            }
            addView(rv)
        }
        Log.d(
            "NativeBoot",
            "NativeNavigatorFragment.onCreateView ReadView created hash=${System.identityHashCode(rv)} wrapped"
        )
        // Listeners go on all three pages.
        val linkClickHandler = { linkType: LinkType, url: String, radius: Int, color: String ->
            handleLinkClick(linkType, url, radius, color)
        }
        rv.curPage.contentTextView.setLinkClickListener(linkClickHandler)
        rv.prevPage.contentTextView.setLinkClickListener(linkClickHandler)
        rv.nextPage.contentTextView.setLinkClickListener(linkClickHandler)
        val decorationTapListener = { id: String, anchor: Rect ->
            routeDecorationTap(id, anchor)
        }
        rv.curPage.contentTextView.setDecorationTapListener(decorationTapListener)
        rv.prevPage.contentTextView.setDecorationTapListener(decorationTapListener)
        rv.nextPage.contentTextView.setDecorationTapListener(decorationTapListener)
        val retryListener = { batchId: String ->
            retryTranslationBatch(batchId)
        }
        rv.curPage.contentTextView.setTranslationRetryListener(retryListener)
        rv.prevPage.contentTextView.setTranslationRetryListener(retryListener)
        rv.nextPage.contentTextView.setTranslationRetryListener(retryListener)
        val translationProvider = { chapterIndex: Int, paragraphIndex: Int ->
            translationStateFor(chapterIndex, paragraphIndex)
        }
        rv.curPage.contentTextView.setTranslationStateProvider(translationProvider)
        rv.prevPage.contentTextView.setTranslationStateProvider(translationProvider)
        rv.nextPage.contentTextView.setTranslationStateProvider(translationProvider)
        val footnoteTapListener = { tapX: Int, tapY: Int, entry: FootnoteRouteEntry, anchor: Rect ->
            showInternalFootnotePopup(tapX, tapY, entry, anchor)
        }
        rv.curPage.contentTextView.setRoutedFootnoteTapListener(footnoteTapListener)
        rv.prevPage.contentTextView.setRoutedFootnoteTapListener(footnoteTapListener)
        rv.nextPage.contentTextView.setRoutedFootnoteTapListener(footnoteTapListener)
        rootWrapper = wrapper
        installSelectionController()
        return wrapper
    }

    override fun onDestroyView() {
        readView?.curPage?.contentTextView?.removeOnLayoutChangeListener(viewportLayoutListener)
        viewportRelayoutJob?.cancel()
        viewportRelayoutJob = null
        viewportState.reset()
        initialTextChapter?.cancelLayout()
        initialTextChapter = null
        pendingInitialStyleRefresh = false
        initialRestoreCompleted = false
        initialContentLoadJob?.cancel()
        initialContentLoadJob = null
        initialContentChapter?.cancelLayout()
        initialContentChapter = null
        onlineChapterNavigation?.cancel()
        onlineChapterNavigation = null
        onlineChapterSource?.chapterList?.onChapterListChanged = null
        clearTranslationChapterCache()
        translationSnapshot = NativeTranslationSnapshot()
        translationRelayoutDebounceJob?.cancel()
        translationRelayoutDebounceJob = null
        pendingTranslationSnapshot = null
        translationScrollActive = false
        cancelCurrentChapterRelayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        shortBookExactPaginationCenterIndex = -1
        // The callback is cleared only when it is this fragment's.
        if (ReadBook.callBack === readBookCallBack) {
            ReadBook.callBack = null
        }
        ReaderEngineState.pageChangeCallback = null
        // Only clear the shared ReadBook state when it still holds this fragment's book.
        val currentBook = currentBook
        // No path counts as open.
        val sessionStillOpen = bookFilePath?.let { path ->
            EpubFile.isSessionActive(path, epubSessionId)
        } ?: true
        val bookStillOpen = currentBook?.let { book ->
            ReadBook.book?.bookUrl == book.bookUrl && sessionStillOpen
        } ?: false
        if (currentBook != null && bookStillOpen) {
            ReadBook.book = null
            ReadBook.clearBookData()
            ReadBook.durChapterIndex = 0
            ReadBook.durPageIndex    = 0
            ReadBook.durChapterPos   = 0
            ReadBook.durChapterPos = 0
            ReadBook.chapterList     = null
            ReaderEngineState.reset()
            Log.d("NativeBoot",
                "NativeNavigatorFragment.onDestroyView cleared ReadBook + CSS tables for ${currentBook.bookUrl}")
        }
        if (activeReadView === readView) {
            activeReadView = null
        }
        val selectionController = selectionController
        selectionController?.release()
        this.selectionController = null
        if (activeSelectionController === selectionController) {
            activeSelectionController = null
        }
        rootWrapper = null
        readView = null
        super.onDestroyView()
    }

    /**
     * Blocks until the record is saved.
     */
    override fun onPause() {
        super.onPause()
        progressPersistJob?.cancel()
        runBlocking { persistReadRecord() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the last persistable locator is saved.
        lastRestorableLocator?.let { outState.putParcelable("native_current_locator", it) }
    }

    override fun onStop() {
        super.onStop()
        progressPersistJob?.cancel()
        runBlocking { persistReadRecord() }
    }

    override fun onDestroy() {
        // Closes the session this fragment opened.
        bookFilePath?.let { path ->
            epubSessionId?.let { sessionId ->
                EpubFile.closeSession(path, sessionId)
                epubSessionId = null
            }
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attach viewport layout listener
        val rv = readView
        if (rv != null) {
            val ctv = rv.curPage.contentTextView
            if (ctv != null) {
                ctv.addOnLayoutChangeListener(viewportLayoutListener)
            }
        }
        // Register for online chapter list updates
        onlineChapterSource?.chapterList?.onChapterListChanged = {
            if (isAdded && view != null) {
                postOnlineCatalogUpdate(view, this)
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    updateNavigationButtons()
                }
            }
        }
        // Register the page change callback
        ReaderEngineState.pageChangeCallback = pageChangeCallback@{ chapterIndex, pageIndex, resetPageOffset ->
            if (!isAdded || readView == null) return@pageChangeCallback
            if (view == null) return@pageChangeCallback
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                if (chapterIndex != ReadBook.durChapterIndex) {
                    updateNavigationButtons()
                }
                persistProgressAfterOwnedScroll()
            }
        }
        val readView = readView
        val bookFilePath = bookFilePath
        Log.d("NativeBoot",
            "NativeNavigatorFragment.onViewCreated rvNull=${readView == null} pathNull=${bookFilePath == null} path=$bookFilePath savedInstanceState=${savedInstanceState != null}")
        if (readView != null && bookFilePath != null) {
            Log.d("NativeBoot",
                "NativeNavigatorFragment.onViewCreated scheduling initReadBookAndLoadFirstChapter via contentTextView.doOnLayout")
            // Open the book only once the ContentTextView has been laid out.
            val ctv = readView.curPage.contentTextView
            // Waits for a measured view.
            ctv.doOnLayout {
                Log.d("NativeBoot",
                    "NativeNavigatorFragment.onViewCreated ctv.doOnLayout fired rv=${readView.width}x${readView.height} ctv=${ctv.width}x${ctv.height}")
                initialRestoreCompleted = false
                initialContentLoadJob = lifecycleScope.launch {
                    try {
                        initReadBookAndLoadFirstChapter(bookFilePath, readView)
                        if (isAdded && view != null) {
                            updateNavigationButtons()
                            publishViewportSnapshot()
                        }
                    } catch (e: Exception) {
                        Log.e("NativeBoot", "initReadBookAndLoadFirstChapter failed", e)
                    }
                }
            }
        } else {
            val hasSavedState = savedInstanceState != null
            Log.w("NativeBoot",
                "NativeNavigatorFragment.onViewCreated cannot initReadBook (rv=$readView path=$bookFilePath savedInstanceState=$hasSavedState)")
        }
        // Debounced progress persistence
        _currentLocator.drop(1).debounce(PROGRESS_PERSIST_DEBOUNCE_MS).onEach { persistReadRecord() }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    fun pageStartOffset(chapterIndex: Int): Int {
        return stablePageCountController.pageStartOffset(chapterIndex)
    }

    enum class PageAnimation {
        COVER,

        SLIDE,

        SIMULATION,

        SCROLL,

        NO_ANIM,
    }

    /**
     * Reloads from scratch.
     */
    fun reloadBook() {
        val bookFilePath = bookFilePath ?: return
        val readView = readView ?: return
        clearTranslationChapterCache()
        // Cancels the pending first-chapter load before launching a new one; otherwise two loads
        // could race to populate ReadBook.
        initialContentLoadJob?.cancel()
        initialContentChapter?.cancelLayout()
        initialContentChapter = null
        initialRestoreCompleted = false
        cancelCurrentChapterRelayout()
        ReadBook.curTextChapter?.cancelLayout()
        ReadBook.prevTextChapter?.cancelLayout()
        ReadBook.nextTextChapter?.cancelLayout()
        ReadBook.clearTextChapters()
        ReadBook.durChapterPos = 0
        lookaheadLoadingIndex = -1
        adjacentNextLoadingIndex = -1
        ChapterTextReader.clearInstance()
        initialContentLoadJob = lifecycleScope.launch {
            initReadBookAndLoadFirstChapter(bookFilePath, readView)
        }
    }

    override fun removeInputListener(listener: InputListener) {
        inputListeners.remove(listener)
    }

    /**
     * Resolves a contents href to (chapter, offset).
     */
    fun resolveTocHref(href: String): Pair<Int, Int>? {
        var anchorHref = href
        val chapterIndex = tocChapterIndexByHref[href]
        if (chapterIndex != null) {
            anchorHref = "#" + splitCatalogHref(href).second
        }
        val resolution = ReaderEngineState.anchorTable?.resolve(
            chapterIndex ?: ReadBook.durChapterIndex,
            anchorHref,
            LinkType.Internal
        )
        val located = resolution as? AnchorTable.LinkTarget.Internal
        return located?.let { it.chapterIndex to it.chapterPos }
    }

    /** Chapter indices whose translation data must be kept in the caches. */

    fun retainedTranslationChapterIndices(): Set<Int> = buildSet {
        // The current chapter, its neighbours and lookahead.
        val currentIndex = ReadBook.durChapterIndex
        add(currentIndex)
        ReadBook.prevTextChapter?.let { add(it.position) }
        ReadBook.curTextChapter?.let { add(it.position) }
        ReadBook.nextTextChapter?.let { add(it.position) }
        allChapters?.let { chapters ->
            previousVisibleChapterIndex(currentIndex, chapters.size, hiddenEmptyChapterIndices)?.let { add(it) }
            nextVisibleChapterIndex(currentIndex, chapters.size, hiddenEmptyChapterIndices)?.let { add(it) }
        }
        lookaheadIndex.takeIf { it >= 0 }?.let { add(it) }
        lookaheadLoadingIndex.takeIf { it >= 0 }?.let { add(it) }
    }

    /**
     * Republishes overflow only on change.
     */
    fun setClickToPageSupported(enabled: Boolean) {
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

    /**
     * Applies colours with the current tint and blur.
     */
    fun setColorTheme(textColor: Int, linkColor: Int, bgColor: Int) {
        applyReadingBackground(
            textColor, linkColor, bgColor, ColorDrawable(bgColor),
            headerFooterTextColor = textColor,
            backgroundTintAlpha = ReaderStyleConfig.backgroundTintAlpha / 100f,
            backgroundBlurRadius = ReaderStyleConfig.backgroundBlurRadius,
            refreshContent = true,
            refreshThemeStyles = false,
        )
    }

    fun setFirstLineIndentEnabled(enabled: Boolean) {
        if (ReaderStyleConfig.firstLineIndent == enabled) return
        ReaderStyleConfig.firstLineIndent = enabled
        applyStyleAndRefresh()
    }

    fun setFont(fontPath: String?) {
        val path = fontPath ?: ""
        if (ReaderStyleConfig.fontPath == path) return
        ReaderStyleConfig.fontPath = path
        applyStyleAndRefresh()
    }

    fun setFontSize(sp: Int) {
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
     * The value is stored as is: the line-height multiple times 8, for example 12 stands for 1.5.
     */

    fun setLineSpacing(extraDpTimesTen: Int) {
        if (ReaderStyleConfig.lineSpacingExtra == extraDpTimesTen) return
        ReaderStyleConfig.lineSpacingExtra = extraDpTimesTen
        applyStyleAndRefresh()
    }

    /**
     * Numeric ids: COVER 0, SLIDE 1, SIMULATION 2, SCROLL 3, NO_ANIM 4.
     */
    fun setPageAnimation(mode: PageAnimation) {
        // Page animations are stored as numeric ids in the style config
        ReaderStyleConfig.pageAnim = when (mode) {
            PageAnimation.COVER -> 0
            PageAnimation.SLIDE -> 1
            PageAnimation.SIMULATION -> 2
            PageAnimation.SCROLL -> 3
            PageAnimation.NO_ANIM -> 4
        }
        _overflow.value = currentOverflow()
        ReadBook.callBack?.upContent()
    }

    /**
     * Unknown names are ignored.
     */
    fun setPageAnimation(mode: String) {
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

    /**
     * Example: leaving scroll mode after cover restores 0.
     */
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
        ReadBook.callBack?.upContent()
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

    /**
     * Highlights, underlines and notes.
     */
    override fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean =
        style == Decoration.Style.Highlight::class ||
            style == Decoration.Style.Underline::class ||
            style == Decoration.Style.Note::class

    fun totalPagesEstimated(): Int = stablePageCountController.totalPages()

    /**
     * Example: start 400, position 12 gives "txt:400:12".
     */
    fun translationLocationAt(chapterIndex: Int, sourcePosition: Int): String? {
        if (isTxtBook) {
            val start = allChapters?.getOrNull(chapterIndex)?.start ?: return null
            return "txt:$start:${sourcePosition.coerceAtLeast(0)}"
        }
        val book = currentBook ?: return null
        return createLocatorCodecForChapter(book, chapterIndex)?.encodeToCfi(chapterIndex, sourcePosition)
    }

    /** Drops cached translation data of chapters that are no longer retained. */

    fun trimTranslationChapterCache(): Set<Int> {
        // Drops entries outside the retained set.
        val retained = retainedTranslationChapterIndices()
        translationParagraphsByChapter.keys
            .filter { it !in retained }
            .forEach { translationParagraphsByChapter.remove(it) }
        preparedTranslationLanguagesByChapter.keys.removeAll { it !in retained }
        translationChapterSources.keys.removeAll { it !in retained }
        return retained
    }

    fun updateTranslationSnapshot(snapshot: NativeTranslationSnapshot) {
        val applySnapshot = { applyTranslationSnapshot(this, snapshot) }
        // The snapshot must be applied on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applySnapshot()
        } else {
            readView?.post { applySnapshot() }
        }
    }

    /**
     * Popup content for the host.
     */
    data class FootnoteContent(
        val html: String,
        val title: String?,
        val sourceXhtmlHref: String,
    )

    /**
     * A search hit awaiting its chapter.
     */
    internal data class PendingSearchHighlight(
        val chapterIndex: Int,
        val query: String,
        val textBefore: String,
        val ordinalInHref: Int,
        val charOffsetInChapter: Int = -1,
    )

    /**
     * Host callbacks with empty defaults.
     */
    interface Listener {
        fun onExternalLink(url: String) {}

        fun onFootnoteActivated(content: FootnoteContent, anchorRect: Rect) {}

        fun onFootnoteJumped(fromLocator: Locator, toLocator: Locator) {}

        fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {}

        fun onSelectionCancelled() {}

        fun onSelectionMenuTransientDismiss() {}

        fun onDecorationActivated(decorationId: String, locator: Locator, columnRect: Rect) {}

        fun onInitialContentLoadFailed() {}
    }

    /** A TXT contents entry names the shared document; its chapter is in the link's properties. */
    override fun go(link: Link, animated: Boolean): Boolean {
        // Example: "book.txt" with chapter 5 becomes "book.txt#readium-txt-chapter-5".
        val href = link.href.toString()
        val chapterIndex = link.properties["chapterIndex"]?.takeIf { '#' !in href }
        return goToHref(if (chapterIndex != null) "$href#$TXT_CATALOG_FRAGMENT_PREFIX$chapterIndex" else href, animated)
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {}

    /**
     * Book and chapter sizes for page estimates.
     */
    internal data class ReflowableSourceProfile(
        val totalBytes: Long,
        val chapterWeights: LongArray
    )

    /**
     * A cached translation layout source.
     */
    private data class TranslationChapterSource(
        val revision: Long,
        val bookUrl: String,
        val chapterUrl: String,
        val originalLines: List<String>,
        val paragraphs: List<TranslationParagraph>,
        val sourceContent: String,
        val sourceRanges: List<IntRangeSpec>
    )


    /**
     * A translation selection's anchor.
     */
    internal data class TranslationDecorationAnchor(
        val chapterIndex: Int,
        val startParagraphIndex: Int,
        val startOffset: Int,
        val startTextHash: String,
        val endParagraphIndex: Int,
        val endOffsetExclusive: Int,
        val endTextHash: String,
        val targetLanguage: String
    )


    /**
     * A coverage highlight's anchor.
     */
    internal data class TranslationHighlightCoverageAnchor(
        val chapterIndex: Int,
        val startParagraphIndex: Int,
        val endParagraphIndex: Int,
        val mode: NativeTranslationHighlightCoverageMode,
        val sourceStartOffset: Int?,
        val sourceEndOffsetExclusive: Int?
    )

    /**
     * One buffered guess.
     */
    private val _encodingGuessEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** A charset name to offer when the TXT book's text looks garbled in the charset it was read with. */
    val encodingGuessEvents: SharedFlow<String> = _encodingGuessEvents.asSharedFlow()

    /**
     * Checks the TXT file this fragment opens before its view exists: when a sample of it still
     * holds replacement characters in the detected charset, that charset is published on
     * [encodingGuessEvents] so the host can let the reader choose another one.
     */
    suspend fun prepareContent() {
        val path = arguments?.getString(ARG_BOOK_FILE_PATH) ?: return
        if (!path.endsWith(".txt", ignoreCase = true)) return
        val guess = withContext(Dispatchers.IO) {
            val file = File(path)
            if (!file.isFile) return@withContext null
            val result = encoding.DefaultEncodingDetector().detect(file, ENCODING_SAMPLE_BYTES)
            // Only a sample with U+FFFD yields a guess.
            result.charset.name().takeIf { '\uFFFD' in result.sampleContent }
        } ?: return
        _encodingGuessEvents.tryEmit(guess)
    }

    // Members the fragment's callbacks and helpers call by these names.

    fun setOnlineChapterSource(source: OnlineBookSource?) {
        // Set before the view is created.
        onlineChapterSource = source
    }

    fun getOnlineChapterSource(): OnlineBookSource? = onlineChapterSource

    /** The TXT paragraph rules of the open book (by its name and origin). */
    private val contentProcessor: ChapterTextSplitter?
        get() = currentBook?.let { ChapterTextSplitter.forBook(it) }

    /** Lays out online chapter [chapterIndex] of the open book, up to its first page. */
    private suspend fun loadOnlineChapter(chapterIndex: Int): TextChapter? {
        // Lays out and waits for a first page.
        val book = currentBook ?: return null
        val chapters = allChapters ?: return null
        return layoutChapterAndAwait(book, chapters, chapterIndex)
    }

    /** A link was tapped on the page: it is dispatched from the current chapter. */
    private fun handleLinkClick(linkType: LinkType, url: String, radius: Int, color: String) {
        // Dispatches from the current chapter.
        onLinkClicked(this, linkType, url, ReadBook.durChapterIndex, null)
    }

    private fun routeDecorationTap(id: String, anchor: Rect) = onDecorationClicked(this, id, anchor)

    private fun retryTranslationBatch(batchId: String) = onTranslationRetry(this, batchId)

    private fun translationStateFor(chapterIndex: Int, paragraphIndex: Int): TranslationParagraphState? =
        getTranslationParagraph(this, chapterIndex, paragraphIndex)

    /** A routed footnote of paragraph ([chapterIdx], [paragraphIdx]) was tapped. */
    private fun showInternalFootnotePopup(chapterIdx: Int, paragraphIdx: Int, entry: FootnoteRouteEntry, anchor: Rect) =
        onFootnoteRouted(this, chapterIdx, paragraphIdx, entry, anchor)

    /** The chapter or the online chapter list changed: the host refreshes its chapter navigation. */
    private fun updateNavigationButtons() {
        paginationListener?.onTableOfContentsChanged()
    }

    /** The page moved: the locator is published now and the reading record written after a short pause. */
    private fun persistProgressAfterOwnedScroll() {
        // Persists after a pause.
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        progressPersistJob?.cancel()
        progressPersistJob = lifecycleScope.launch {
            delay(PROGRESS_PERSIST_DEBOUNCE_MS)
            persistReadRecord()
        }
    }

    /** The first pages are shown: the host may read the visible paragraphs now. */
    private fun publishViewportSnapshot() {
        onTranslationViewportSettled?.invoke()
    }

    /** Scrolling stopped: a translation relayout held back meanwhile runs now. */
    private fun flushPendingTranslationRelayout() {
        // Flushes held relayouts.
        pendingTranslationSnapshot?.let(::scheduleTranslationRelayout)
    }


    /**
     * A paragraph-based page anchor.
     */
    internal data class TranslationPageAnchor(
        val chapterIndex: Int,
        val sourceParagraphIndex: Int,
        val isTranslation: Boolean,
        val paragraphOffset: Int
    )
}
