package com.solviria.reader.nativ.navigator

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigation
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import com.solviria.reader.nativ.online.isSameChapterList
import com.solviria.reader.nativ.search.NativeSearchService
import app.href.HrefIndex
import input.InputListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.a_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import read.ReadBook
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class NativeNavigatorFragment(
    publication: Publication,
) : NavigatorFragment(publication),
    OverflowableNavigator,
    a_2 {
    enum class FootnoteForceMode { AUTO, ALWAYS_POPUP, ALWAYS_JUMP }

    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}

        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}

        fun onTableOfContentsChanged() {}
    }

    var allChapters: List<BookChapter>? = null
    private var bookFilePath: String? = null
    var currentBook: Book? = null

    /**
     * Volatile because layout work on other threads replaces this chapter while the UI thread
     * reads it.
     */
    @Volatile
    var currentChapterRelayout: TextChapter? = null
    private var currentChapterRelayoutJob: Job? = null
    private var epubSessionId: Long? = null
    private var highlightChapterResolutionJob: Job? = null
    var highlightDecorationRevision: Long = 0L

    @Volatile
    var initialContentChapter: TextChapter? = null
    var initialContentLoadJob: Job? = null
    var initialLocator: Locator? = null
    private var initialOnlineBookOpenFailureReported: Boolean = false

    @Volatile
    var initialRestoreCompleted: Boolean = false
    var initialTextChapter: TextChapter? = null
    var isTxtBook = false
    private var lastRestorableLocator: Locator? = null
    private var lastVisibleState: Boolean? = null
    private var listener: Listener? = null
    private var locatorCodec: NativeLocatorCodec? = null
    var locatorCodecChapterIndex: Int? = null
    var lookaheadNextChapter: TextChapter? = null
    private var menuExpandedProvider: (() -> Boolean)? = null
    var nativeChapterHrefIndex: HrefIndex? = null
    var nativeSearchService: NativeSearchService? = null
    private var nextTtsTokenPos: Int = 0
    private var onMenuToggleRequested: (() -> Unit)? = null
    private var onPrepareInitialTranslationChapter:
        (suspend (List<TranslationParagraph>, NativeTranslationSnapshot) -> NativeTranslationSnapshot)? = null
    private var onTranslationLayoutSnapshot: (suspend () -> NativeTranslationSnapshot)? = null
    private var onTranslationRetryRequested: ((String) -> Unit)? = null
    private var onTranslationViewportSettled: (() -> Unit)? = null
    private var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    private var onUserVerticalScroll: (() -> Unit)? = null
    private var oneHandedModeSupported: Boolean = false
    private var onlineChapterNavigation: OnlineChapterNavigation? = null
    private var onlineChapterSource: OnlineBookSource? = null
    private var paginationListener: PaginationListener? = null
    private var paintedTtsTokenChapter: TextChapter? = null
    private var paintedTtsTokenLocator: Locator? = null
    var pendingChapterPageOffset: Int? = null
    var pendingChapterProgression: Double? = null
    var pendingCharOffsetJump: Int? = null
    var pendingHighlightJumpLocator: Locator? = null
    var pendingInitialStyleRefresh: Boolean = false
    var pendingSearchHighlight: PendingSearchHighlight? = null
    var pendingTocFragment: String? = null
    var pendingTranslationPageAnchor: TranslationPageAnchor? = null
    var pendingTranslationSnapshot: NativeTranslationSnapshot? = null
    private var progressPersistJob: Job? = null
    var readView: ReadView? = null
    var readiumPositionSpineIndexLookup: IntArray? = null
    private var rootWrapper: FrameLayout? = null
    private var selectionController: NativeSelectionController? = null
    private var selectionMenuVisibleProvider: (() -> Boolean)? = null
    var shortBookExactPaginationEnabled: Boolean = false
    var shortBookExactPaginationJob: Job? = null

    /**
     * Volatile revision read off the main thread; translation work compares it to discard results
     * made under an older configuration.
     */
    @Volatile
    var translationConfigurationRevision: Long = 0L
    private var translationRelayoutDebounceJob: Job? = null
    var translationRelayoutRevision: Long = 0L
    private var translationScrollActive: Boolean = false
    private var ttsTokenDecoratedChapter: TextChapter? = null
    var ttsTokenFresh: Boolean = false
    private var ttsUtteranceDecoratedChapter: TextChapter? = null
    var ttsUtteranceFresh: Boolean = false
    private var viewportRelayoutJob: Job? = null

    private var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO

    @Volatile
    var translationSnapshot = NativeTranslationSnapshot()
    private val currentChapterRelayoutMutex = Mutex()
    /**
     * Concurrent maps because translation preparation fills these per chapter index off the main
     * thread.
     */
    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()
    private val translationChapterSources = ConcurrentHashMap<Int, TranslationChapterSource>()
    private val translationSourceRevision = AtomicLong(0L)
    private val preparedTranslationLanguagesByChapter = ConcurrentHashMap<Int, Pair<String, String>>()

    private val selectionAdapter = NativeSelectionAdapter(
        locatorCodecProvider = this::selectionLocatorCodec,
    ).also { adapter ->
        adapter.setTranslationSnapshotProvider { selectionTranslationSnapshot() }
        adapter.wireListener()
    }

    /**
     * A placeholder locator stands in until a real one is emitted; flow collectors must expect it
     * before the first page is shown.
     */
    val _currentLocator = MutableStateFlow(Locator(Url.a.b("placeholder")!!, MediaType.d.n()))
    override val currentLocator: StateFlow<Locator> = _currentLocator

    val viewportState = NativeViewportState()

    private val viewportLayoutListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onViewportLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

    val readingOrderHrefIndex =
        HrefIndex.fromUrls(
            publication.readingOrder.map { it.url() },
        )

    var tocChapterIndexByHref: Map<String, Int> = emptyMap()

    var readiumLocationResolver: NativeReadiumLocationResolver =
        NativeReadiumLocationResolver.fromReadingOrder(publication.readingOrder)

    var hiddenEmptyChapterIndices: Set<Int> = emptySet()

    /**
     * -1 means no chapter is the centre of exact pagination yet; the lookahead and loading indices
     * use -1 the same way for none.
     */
    var shortBookExactPaginationCenterIndex: Int = -1
    val currentChapterRelayoutGeneration = AtomicLong(0)
    var lookaheadIndex: Int = -1
    var lookaheadLoadingIndex: Int = -1
    var adjacentNextLoadingIndex: Int = -1
    var nativeTableOfContents: List<Link> = emptyList()

    /**
     * The stable page count is kept at 10 or more.
     */
    val stablePageCountController: StablePageCountController = StablePageCountController(minimumPageCount = 10)

    /**
     * replay = 1 with DROP_OLDEST makes a late subscriber still see that a page-count update
     * happened, and a burst of updates folds into one pending signal instead of suspending the
     * emitter.
     */
    val _pageCountUpdates = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val pageCountUpdates: SharedFlow<Unit> = _pageCountUpdates
    val pendingHighlightDecorations: MutableMap<String, List<Decoration>> = mutableMapOf()
    var pendingTtsUtterance: List<Decoration> = emptyList()
    var pendingTtsToken: List<Decoration> = emptyList()
    private var paintedTtsTokenPosition: Int = -1
    private var ttsUtteranceChapterStart: Int = -1
    private var ttsUtteranceChapterEnd: Int = -1
    private val inputListeners = mutableListOf<InputListener>()

    private val _overflow = MutableStateFlow(currentOverflow())
    override val overflow: StateFlow<OverflowableNavigator.Overflow> = _overflow

    private var clickToPageSupported = true

    /**
     * Starts at 2; this value is only a seed for the last horizontal page animation and is never
     * read as a known animation constant here.
     */
    private var lastHorizontalPageAnim: Int = 2

    val readBookCallBack = ReadBookCallBack(this)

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
        // The source table may be keyed by its own chapter index rather than the book's, so its
        // first index is preferred and the book index is used only when the table lists none.
        val sourceChapterIndex = table.allChapterIndices().firstOrNull() ?: chapterIndex
        val entries = table.entriesForChapter(sourceChapterIndex) ?: return startPos
        if (entries.isEmpty()) return startPos
        val root = chapterSource.root
        // With no paragraph found for startPos, the scan starts at the first paragraph of the
        // chapter.
        var index = table.findParagraphIndexByChapterPos(sourceChapterIndex, startPos) ?: 0
        while (index < entries.size) {
            val entry = entries[index]
            // Reaching endPos without any visible text leaves startPos unchanged rather than
            // moving past the range.
            if (entry.chapterPos >= endPos) return startPos
            // Only the first step of the DOM path is resolved, and entries with an empty path
            // count as having no text.
            val element = if (entry.domPath.isNotEmpty()) findElementByMixedStep(root, entry.domPath[0]) else null
            val text = element?.W1() ?: ""
            // maxOf keeps the result from moving backwards when startPos lies inside the first
            // visible paragraph.
            if (text.isNotBlank()) return maxOf(startPos, entry.chapterPos)
            index++
        }
        return startPos
    }

    private fun applyHighlightDecorations(
        decorations: List<Decoration>,
        group: String,
    ) {
        // Skips identical re-submissions for a group so the revision counter and the chapter
        // re-decoration pass run only on a real change.
        if (pendingHighlightDecorations[group] == decorations) return
        pendingHighlightDecorations[group] = decorations
        // Bumped on every accepted change so work started against an older set of highlight
        // decorations can tell it is stale.
        highlightDecorationRevision++

        val chapters = highlightDecorationCachedChapters()
        // Captured before re-decorating so a change that leaves no highlights on either side can
        // return early without a view refresh.
        val hadHighlightsBefore = chapters.any { hasHighlightDecoration(it) }
        chapters.forEach { reapplyHighlightDecorationsOnChapter(it) }
        val hasHighlightsAfter = chapters.any { hasHighlightDecoration(it) }
        // Nothing was highlighted before or after, so the visible pages cannot have changed and
        // the selection and page offset stay as they are.
        if (!hadHighlightsBefore && !hasHighlightsAfter) return

        readView?.clearSelection()
        // resetOffset = false keeps the reader on the same page while the decorations are
        // repainted.
        readView?.refresh(resetOffset = false)
    }

    private fun applyOnlineCatalogUpdate() {
        val source = onlineChapterSource ?: return
        val book = currentBook ?: return
        val previousChapters = allChapters ?: return
        val refreshedChapters = source.getChapterList().fetchChapters(book.bookUrl)
        // An empty fetch is treated as a failed refresh rather than a book with no chapters, so
        // the current catalogue is kept.
        if (refreshedChapters.isEmpty() || isSameChapterList(previousChapters, refreshedChapters)) {
            return
        }
        val previousCurrentIndex = ReadBook.currentChapterIndex()
        val previousCurrentChapter = previousChapters.getOrNull(previousCurrentIndex)
        val previousCurrentHref = previousCurrentChapter?.url
        // The current chapter is matched by URL, not index, because chapters inserted or removed
        // earlier in the list shift every later index. With no match it falls back to the source's
        // default chapter.
        val migratedCurrentIndex = previousCurrentHref
            ?.let { href -> refreshedChapters.indexOfFirst { it.url == href }.takeIf { it >= 0 } }
            ?: source.getChapterList().defaultChapterIndex()
        // Both values are read before allChapters is replaced, so they still describe the chapter
        // the reader was on.
        val hadRestoredCurrentChapter = ReadBook.getCurrentChapter() != null
        val migratedChapterPos = ReadBook.currentChapterPos()
        allChapters = refreshedChapters
        nativeChapterHrefIndex = HrefIndex.fromHrefs(refreshedChapters.map { it.url })
        nativeTableOfContents = onlineCatalogToTableOfContents(refreshedChapters)
        // Online books map each position index straight to its chapter index, e.g. a list of 5
        // chapters gives [0, 1, 2, 3, 4].
        readiumPositionSpineIndexLookup = IntArray(refreshedChapters.size) { it }
        ReadBook.setChapterCount(refreshedChapters.size)
        ReadBook.setChapterTotal(refreshedChapters.size)
        when {
            // Nothing has been opened yet, so only the starting index is set and no layout needs
            // to be cancelled.
            ReadBook.getCurrentChapter() == null -> {
                ReadBook.initCurrentIndex(migratedCurrentIndex)
            }
            hadRestoredCurrentChapter && migratedCurrentIndex != previousCurrentIndex -> {
                // Layouts of the old current, previous and next chapters are cancelled because
                // their indices now point at different chapters in the new list.
                ReadBook.getCurrentChapter()?.cancelLayout()
                ReadBook.previousChapter()?.cancelLayout()
                ReadBook.nextChapter()?.cancelLayout()
                // The character offset is also stored as a pending jump so the position within the
                // chapter is restored once the reopened chapter finishes layout.
                pendingCharOffsetJump = migratedChapterPos
                Log.d(
                    BOOT_TAG,
                    "online catalog migrating current chapter $previousCurrentIndex->$migratedCurrentIndex " +
                        "url=$previousCurrentHref chapterPos=$migratedChapterPos"
                )
                ReadBook.openChapter(migratedCurrentIndex, migratedChapterPos)
            }
            else -> {
                // The index did not change, so only the neighbours are reloaded against the new
                // list and the locator and table of contents are republished.
                preloadAdjacentChapters(previousCurrentIndex)
                emitCurrentLocator()
                paginationListener?.onTableOfContentsChanged()
            }
        }
        Log.d(BOOT_TAG, "online catalog updated chapterCount=${refreshedChapters.size} currentIndex=${ReadBook.currentChapterIndex()}")
    }

    companion object {
        private const val ADJACENT_PRELOAD_AFTER_CHAPTER_TURN_DELAY_MS = 240L
        const val ARG_BOOK_FILE_PATH = "native_book_file_path"
        const val ARG_INITIAL_LOCATOR = "native_initial_locator"
        private const val BOOT_TAG = "NativeBoot"
        private const val DEFAULT_PAGES_PER_CHAPTER = 10
        private const val DUMMY_PUBLICATION_IDENTIFIER = "native-navigator-restoration"
        /**
         * Matches the length of one percent-encoded character such as "%23".
         */
        private const val ENCODED_FRAGMENT_SEPARATOR_LENGTH = 3
        private const val HTML_BOOK_TEXT_LENGTH_KEY = "raldeVanTextLength"
        const val NOTE_DECORATION_GROUP = "note"
        private const val PROGRESS_PERSIST_DEBOUNCE_MS = 500L
        const val SEARCH_CONTENT_DECORATION_GROUP = "search_content"
        private const val STATE_CURRENT_LOCATOR = "native_current_locator"
        private const val TRANSLATION_ANCHOR_CHAPTER_KEY = "translationAnchorChapter"
        private const val TRANSLATION_ANCHOR_DISPLAY_MODE_KEY = "translationAnchorDisplayMode"
        private const val TRANSLATION_ANCHOR_IS_TRANSLATION_KEY = "translationAnchorIsTranslation"
        private const val TRANSLATION_ANCHOR_OFFSET_KEY = "translationAnchorOffset"
        private const val TRANSLATION_ANCHOR_PARAGRAPH_KEY = "translationAnchorParagraph"
        private const val TRANSLATION_RELAYOUT_DEBOUNCE_MS = 150L
        const val TTS_TOKEN_DECORATION_GROUP = "tts_token"
        const val TTS_UTTERANCE_DECORATION_GROUP = "tts_utterance"
        private const val TXT_CATALOG_FRAGMENT_PREFIX = "readium-txt-chapter-"
        const val UNDERLINES_DECORATION_GROUP = "underlines"
        private const val VIEWPORT_RELAYOUT_DEBOUNCE_MS = 300L

        /**
         * These live in the companion and so are shared by every instance of this fragment; only
         * one reader view is tracked as active at a time.
         */
        private var activeReadView: ReadView? = null
        private var activeSelectionController: NativeSelectionController? = null
    }
}
