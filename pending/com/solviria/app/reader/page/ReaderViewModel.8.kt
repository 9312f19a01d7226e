package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.livedata.Event
import app.log.ReaderLogger
import app.network.api.ErrorItem
import app.playback.state.PlaybackState
import app.publication.WebPublicationHolder
import app.reader.highlight.Highlight
import app.share.ui.ShowSensitiveCheckDialogUiState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.cfi.CFIUtil

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2, PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2, SearchContentSubViewModel.SearchContentCallback {
    private lateinit var locatorToSearchCallbackContent: ReaderSearchLocatorMapper

    private var readerInitDataLoaded = false
    private var openConfig: OpenConfig? = null
    private var isTtsActive = false
    private var internalLinkJob: Job? = null
    private var backgroundJob: Job? = null

    private val outlinesFlow = MutableStateFlow<List<ErrorItem>>(emptyList())
    private val bookmarksFlow = MutableStateFlow<List<ReaderBookmark>>(emptyList())

    private val locatorFlow: MutableStateFlow<Locator?> = MutableStateFlow(null)
    val locator = locatorFlow.asStateFlow()

    /** 划线列表缓存 */
    private val chapterListFlow = MutableStateFlow<List<Highlight>>(emptyList())
    private val navigatorCommandsMutable = MutableLiveData<Event<Unit>>()
    private val navigationEvents2 = MutableLiveData<Event<Unit>>()
    private val uiStateLive = MutableLiveData<JumpBackPromptUiState>(JumpBackPromptUiState())
    val bottomMenuUiState: LiveData<JumpBackPromptUiState> = uiStateLive
    private val uiState = MutableStateFlow(ReaderTopMenuUiState())
    val currentLocator = MutableStateFlow<Locator?>(null).asStateFlow()
    private val currentPageInfoState = MutableStateFlow(PageProgressState())
    private val catalogueRefreshFlow = MutableSharedFlow<Event<Unit>>()
    private val catalogueRefreshEvents: SharedFlow<Event<Unit>> = catalogueRefreshFlow.asSharedFlow()
    private val clickActionState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    val addBookmarkEvents: LiveData<Event<ShowSensitiveCheckDialogUiState>> = clickActionState

    private val isFocusedFlow = MutableStateFlow(false)
    private val isFocusedState = isFocusedFlow.asStateFlow()

    private val contentState = MutableStateFlow<ErrorBarUiState?>(null)
    private val bookmarkState =
        MutableStateFlow(false)
    private val bookIdFlow: StateFlow<String> = MutableStateFlow("")
    private val pendingActionFlow = MutableStateFlow<PlaybackState?>(null)
    private var currentTheme: PlaybackState? = null

    private val readingModeUseCase: ReadingModeUseCase = ReadingModeUseCase(outlinesFlow)

    private val lazyHighlightHelper = lazy {
        ReaderHighlightManager.instance()
    }

    /**
     * Selecting a highlight scrolls to its quote, sends the navigation event and then publishes a
     * click event carrying that highlight.
     */
    val onChapterSelected: (Highlight) -> Unit = { highlight ->
        locatorToSearchCallbackContent.scrollToQuote(highlight.text.highlight)
        navigationEvents2.value = Event(Unit)
        clickActionState.value = Event(ShowSensitiveCheckDialogUiState.Highlight(highlight))
    }
    val onChapterDeselected: (Highlight) -> Unit = { locatorToSearchCallbackContent.removeFromQuote(it.text.highlight) }

    private fun clearInternalLinkNavigating(reason: String) {
        // Only an active link job is cancelled; when there is none, the intervention source is
        // left untouched and nothing is logged.
        if (internalLinkJob?.isActive != true) {
            return
        }
        internalLinkJob?.cancel()
        internalLinkJob = null
        ReaderLogger.d("ReaderViewModel", "clearInternalLinkNavigatingState: $reason")
        // Clears the internal-link intervention flag after the job is cancelled, so listen/read
        // sync is no longer held back by link navigation.
        getListenReadSyncManager().updateInterventionSource(InterventionSource.INTERNAL_LINK_NAVIGATING, false)
    }

    private fun hasTrackedLocatorKey(locator: Locator): Boolean {
        return locator.locations.otherLocations.keys.any { it in translationSelectionKeys }
    }

    /**
     * Chapter titles missing from highlights are filled from the publication's locator lookup; the
     * cache is set before grouping so both see the same list.
     */
    private fun fillEmptyTitles(list: List<Highlight>) {
        val updated = list.map { highlight ->
            if (highlight.chapter.isEmpty()) {
                highlight.copy(chapter = getChapterTitle(highlight.locator, getRepositoryInfo().publication))
            } else {
                highlight
            }
        }
        chapterListFlow.value = updated
        groupHighlightListByStyle(updated)
    }

    private fun hideSelectionUi() {
        ReaderLogger.d("ReaderViewModel", "hideSelectionUI")
        navigationEvents2.value = Event(Unit)
        navigatorCommandsMutable.value = Event(Unit)
    }

    private fun refreshTtsPlayState() {
        // While TTS is active the control shows a loading state; otherwise it shows the last
        // recorded state, which may be null.
        val target = if (isTtsActive) {
            PlaybackState.LoadingState.instance
        } else {
            currentTheme
        }
        ReaderLogger.d("ReaderViewModel", "refreshTtsControlPlayState: preparing=${isTtsActive}, latest=${currentTheme}, target=$target")
        pendingActionFlow.value = target
    }

    private fun initBookmarks() {
        ReaderLogger.d("ReaderViewModel", "initBookmark")
        loadBookmarkState()
        deleteBookmark()
    }

    private fun requestCatalogueSelectionRefresh() {
        // The shared flow has no replay, so an emit made while no collector is active is not seen
        // later; it is launched in viewModelScope because emit suspends.
        viewModelScope.launch {
            catalogueRefreshFlow.emit(Event(Unit))
        }
    }

    private fun bookmarkComparator() = Comparator<ReaderBookmark> { left, right ->
        compareBookmarks(left, right)
    }

    /**
     * Orders bookmarks by CFI first, then by client operation time, then by id, so the order is
     * total and stable for equal CFIs and times.
     */
    private fun compareBookmarks(left: ReaderBookmark, right: ReaderBookmark): Int {
        val leftCfi = normalizeBookmarkCfi(left)
        val rightCfi = normalizeBookmarkCfi(right)
        return when {
            leftCfi != null && rightCfi != null -> {
                val cfiCompare = CFIUtil.a.b(leftCfi, rightCfi)
                if (cfiCompare != 0) {
                    cfiCompare
                } else {
                    val timeCompare = left.clientOperationTime.compareTo(right.clientOperationTime)
                    if (timeCompare != 0) timeCompare else left.id.compareTo(right.id)
                }
            }

            // Bookmarks with a CFI always sort before those without one.
            leftCfi != null -> -1
            rightCfi != null -> 1
            else -> {
                val timeCompare = left.clientOperationTime.compareTo(right.clientOperationTime)
                if (timeCompare != 0) timeCompare else left.id.compareTo(right.id)
            }
        }
    }

    private suspend fun resolveChapterProgressScope(
        progressState: PageProgressState,
        chapterLink: Link?,
        isScrollMode: Boolean
    ): PageProgress {
        if (progressState.useProvidedPageMetrics) {
            val providedChapterCurrentPage = progressState.chapterCurrentPage
            val providedChapterTotalPages = progressState.chapterTotalPages
            if (providedChapterCurrentPage != null &&
                providedChapterTotalPages != null &&
                providedChapterTotalPages > 0
            ) {
                // Driver-supplied chapter metrics win when both are present and the total is
                // positive; the page is clamped into 1..total, so page 0 of 12 shows as 1 and page
                // 15 of 12 shows as 12.
                val clampedCurrentPage =
                    providedChapterCurrentPage.coerceIn(1, providedChapterTotalPages)
                return PageProgress(
                    currentPage = clampedCurrentPage,
                    totalPages = providedChapterTotalPages,
                    progression = computeProgressFraction(clampedCurrentPage, providedChapterTotalPages)
                )
            }
        }
        // With no current page, or no page range from either the locator or the chapter link,
        // progress falls back to whole-book scope instead of failing.
        val currentPage = progressState.currentPage
            ?: return resolveFullBookProgressScope(progressState, isScrollMode)
        val pageRange = findCurrentLocatorPageRange(progressState.locator)
            ?: chapterLink?.let { findChapterPageRange(it) }
            ?: return resolveFullBookProgressScope(progressState, isScrollMode)
        // Page range is inclusive: a chapter spanning pages 40..49 has 10 pages, and absolute page
        // 43 becomes chapter page 4. The total never drops below 1, so the clamp below always has
        // a valid range.
        val chapterTotalPages = (pageRange.last - pageRange.first + 1).coerceAtLeast(1)
        val chapterCurrentPage = (currentPage - pageRange.first + 1).coerceIn(1, chapterTotalPages)
        return PageProgress(
            currentPage = chapterCurrentPage,
            totalPages = chapterTotalPages,
            progression = computeProgressFraction(chapterCurrentPage, chapterTotalPages)
        )
    }

    /** 统一拆分初始化逻辑：按规则重建 Bookmark、TTS 与 UI 状态 */
    private fun refreshReadingState() {
        // Bookmarking is only enabled for publications that are not web publications.
        bookmarkState.value = (getRepositoryInfo() !is WebPublicationHolder)
        isFocusedFlow.value = hasContentService()
        // The reading mode is fed the focus flag that was just written on the line above, so these
        // two steps must stay in this order.
        readingModeUseCase.updateParams(ReadingModeUseCase.ReadingModeParams(isFocusedState.value))

        observePdfDirectTtsSupported()
    }


    private suspend fun resolveFullBookProgressScope(
        progressState: PageProgressState,
        isScrollMode: Boolean
    ): PageProgress {
        // Provided metrics are used as-is; otherwise the publication's position list decides, and
        // a non-positive count falls back to the state's own total.
        val totalPages = if (progressState.useProvidedPageMetrics) {
            progressState.totalPages
        } else {
            resolveFullBookTotalPages()
                .takeIf { it > 0 }
                ?: progressState.totalPages
        }
        // Non-finite progression (NaN or infinity) is dropped so it never reaches the display
        // value.
        val progression =
            progressState.locator.locations.progression?.takeIf { it.isFinite() }
        val pageProgression =
            progressState.currentPage?.let { computeProgressFraction(it, totalPages) }
        // In scroll mode without provided page metrics, the locator's progression takes precedence.
        val displayProgress = if (isScrollMode && !progressState.useProvidedPageMetrics) {
            progression ?: pageProgression
        } else {
            pageProgression ?: progression
        }
        // In scroll mode without provided metrics the page number is derived from the locator
        // progression; otherwise the reported page is clamped into 1..total when a total exists,
        // and left as-is when the total is zero or less.
        val currentPage = when {
            isScrollMode && !progressState.useProvidedPageMetrics && progression != null -> {
                progressionToPageNumber(progression, totalPages)
            }

            totalPages > 0 -> {
                progressState.currentPage?.coerceIn(1, totalPages)
            }

            else -> {
                progressState.currentPage
            }
        }
        return PageProgress(
            currentPage = currentPage,
            totalPages = totalPages,
            progression = displayProgress
        )
    }
    private fun updateUiState(value: JumpBackPromptUiState) {
        // Skips the write when the state is unchanged, so observers are not notified again for an
        // equal value.
        if (uiStateLive.value != value) {
            uiStateLive.value = value
        }
    }

    private fun updateWebBookState() {
        val session = Reader.findOnlineBookSource(openConfig?.onlineBookSessionId)
        // Does nothing unless an online-book session exists and is open.
        if (session == null || !session.isOpen) {
            return
        }
        val inBookshelf = session.isAvailable
        // The session's book id is synced into the open config only when the session has one.
        session.bookId?.let(::syncOpenConfigBookId)
        // The add-to-shelf button is always shown here; it is disabled, with the "already added"
        // text, when the book is already in the shelf.
        uiState.value = uiState.value.copy(
            showAddToShelf = true,
            addToShelfEnabled = !inBookshelf,
            addToShelfTextRes = if (inBookshelf) {
                R.string.str_reader_add_webbook_already
            } else {
                R.string.str_reader_add_webbook
            }
        )
    }

    private suspend fun resolveFullBookTotalPages(): Int {
        val publication = getRepositoryInfo().publication
        val positions = publication.positions()
        // The last position's number is taken as the page count, falling back to the list size; an
        // empty list gives 0, which callers treat as unknown.
        return positions.lastOrNull()?.locations?.position ?: positions.size
    }

}
