package com.solviria.app.reader.page

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import colormode.ColorMode
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.BookDisplayInfo
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.EventChannel
import app.livedata.Event
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.log.ReaderLogger
import app.reader.note.BaseNoteItem
import org.readium.adapter.pdfium.navigator.g1_2
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.b
import org.readium.r2.shared.util.cfi.CFIUtil
import app.playback.state.PlaybackState
import rag.RagProgress
import app.share.ui.ShowSensitiveCheckDialogUiState
import settings.AppSettings
import source.OnlineReadingSource
import book.transfer.TaskResult
import app.network.api.ErrorItem

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.Listener {
    companion object

    private var openConfig: OpenConfig? = null
    private var currentLocator2: Locator? = null
    private var hasPendingSearch = false
    private var autoHideJob: Job? = null

    private val locatorFlow: MutableStateFlow<Locator?> = MutableStateFlow(null)
    private val linkState: MutableStateFlow<Link?> = MutableStateFlow(null)
    private val expandedFlow: MutableStateFlow<Boolean?> = MutableStateFlow(false)

    /**
     * Ready is true only when the expanded value is exactly true, so null counts as not ready.
     * With WhileSubscribed(5000) the flow keeps running for 5 seconds after the last subscriber
     * leaves.
     */
    private val isReadyFlow: StateFlow<Boolean> = expandedFlow.map { isExpanded ->
        isExpanded == true
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val bookmarkState = MutableStateFlow(false)
    private val bookRepositoryLazy = lazy { Reader.analytics.readerDeps?.bookRepository }
    /**
     * Emits nothing when no book repository is available, so the state stays at its initial empty
     * list.
     */
    private val bookmarks: StateFlow<List<ReaderBookmark>> = flow {
        bookRepositoryLazy.value?.let { emitAll(it.bookmarks) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())
    private val scrollModeState = MutableStateFlow(false)
    private val messageFlow = MutableStateFlow<ReloadReaderEvent>(ReloadReaderEvent.Waiting)
    private lateinit var currentTheme: PlaybackState

    // 模式切换UseCase
    val readingModeUseCase = ReadingModeUseCase()

    val pageStateLive: LiveData<ErrorBarUiState> = combine(
        isReadyFlow,
        readingModeUseCase.uiModeFlow,
        messageFlow
    ) { isReady, uiMode, message ->
        ErrorBarUiState(
            isReady = isReady,
            uiMode = uiMode,
            reloadReaderEvent = message
        )
    }.asLiveData()

    val fontSelectionUseCase: FontSelectionUseCase by lazy { FontSelectionUseCase() }

    /***********************************toc**********************************/
    val tocItems: StateFlow<List<ErrorItem>> = MutableStateFlow(emptyList())

    /**********************************message**********************************/
    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()
    }

    val eventChannel = EventChannel<Message2>()


    /**********************************event**********************************/
    private val navigationEvents = MutableSharedFlow<RagProgress>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /*****************************书籍的标注*****************************/
    val annotations: LiveData<List<BaseNoteItem>> =
        bookmarks.map { bookmarks ->
            bookmarks.map { it.toNoteItem() }
        }
            .asLiveData()

    /*****************************书籍的高亮标注*****************************/
    private val highlightCandidatesState = MutableStateFlow<List<Highlight>>(emptyList())

    private val bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>> = MutableLiveData()
    private val addBookmarkEnabled = MutableLiveData<Event<Boolean>>()


    val catalogueRefreshEvents: SharedFlow<Event<Unit>> = MutableSharedFlow()

    /***********************************expand**********************************/
    fun setMenuExpand(expand: Boolean) {
        // While a search is pending, a collapse request keeps the menu expanded and cancels the
        // pending auto-hide, so the menu stays open until the search is done.
        if (!expand && hasPendingSearch) {
            autoHideJob?.cancel()
            expandedFlow.value = true
            return
        }
        // In search mode the search bar visibility is the inverse of the menu: expanding the menu
        // hides the bar, and collapsing shows it again.
        if (getSearchSubViewModel().isSearchMode()) {
            ReaderLogger.warn("ReaderViewModel", "setMenuExpand: not show menu when search mode!")
            getSearchSubViewModel().setSearchBarVisible(!expand)
        }
        expandedFlow.value = expand
        // Only expanding schedules the delayed collapse. Collapsing leaves any running auto-hide
        // job alone.
        if (expand) {
            delayCollapseMenu()
        }

    }

    /*****************************书籍的sensitiveCheck及点击处理*****************************/
    private val aiQaRequests: LiveData<Event<Boolean>> = MutableLiveData()
    private val colorModeEvents: LiveData<Event<RemindDialogUiState>> = MutableLiveData()
    private val annotationStateLiveData: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()
    private val bottomMenuUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()
    private val currentPageInfoState = MutableStateFlow(PageProgressState())
    private val clickActionState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()

    fun findBookmarksByPackagePath(normalizedPackagePath: String?): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getBookmarkType()
        // Package-path matching is done only for EPUB. Any other type, or a blank book id, gives
        // an empty list.
        if (currentBookId.isBlank() || currentBookType != ReaderBookmarkType.EPUB) {
            return emptyList()
        }
        return bookmarks.value.filter { bookmark ->
            isBookmarkForCurrentBook(
                bookmark = bookmark,
                currentBookId = currentBookId,
                currentBookType = currentBookType
            ) &&
                    (normalizedPackagePath == null || resolveBookmarkTitle(bookmark) == normalizedPackagePath)
        }
    }

    fun setDayNightMode(activity: Activity?, colorMode: ColorMode) {
        val preferencesViewModel = getUserPreferencesViewModel()
        // The preferences view model is fetched before the null check, but with no activity
        // nothing is changed or committed.
        if (activity == null) {
            return
        }
        val backgroundColor = cx.d_2(ContextCompat.getColor(activity, colorMode.backgroundColorRes))
        val textColor = cx.d_2(ContextCompat.getColor(activity, colorMode.textColorRes))
        val selectionColor =
            cx.d_2(ContextCompat.getColor(activity, R.color.reader_selection_background_color))
        val pdfColor = getRequestCode()
        // Editors of an unlisted type are left unchanged, but commit still runs afterwards.
        when (val editor = preferencesViewModel?.editor?.value) {
            is org.readium.r2.navigator.epub.u_2 -> {
                editor.t2().set(backgroundColor)
                editor.G2().set(textColor)
                editor.D2().set(selectionColor)
            }

            is org.readium.adapter.txtlegado.navigator.o_2 -> {
                editor.t2().set(backgroundColor)
                editor.G2().set(textColor)
                editor.D2().set(selectionColor)
            }

            is g1_2 -> {
                editor.Q().set(
                    cx.d_2(ContextCompat.getColor(activity, colorMode.pdfColorMode.backgroundColorRes))
                )
                editor.T().set(pdfColor)
            }
        }
        ReaderLogger.debug("ReaderViewModel", "setDayNightMode:设置日夜模式:colorMode=$colorMode")
        preferencesViewModel?.commit()
    }

    fun setOpenConfig(config: OpenConfig?) {
        openConfig = config
    }

    fun findBookmarkForLocator(locator: Locator): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getBookmarkType()
        // An unknown book type or a blank book id means no bookmark can belong to this page.
        if (currentBookId.isBlank() || currentBookType == null) {
            return emptyList()
        }
        return when (currentBookType) {
            ReaderBookmarkType.EPUB -> {
                val packagePath = org.readium.r2.shared.publication.html.a_2.b(locator.f())
                    ?: return emptyList()
                val locatorParsedCfi = CFIUtil.a.p(packagePath) ?: return emptyList()
                val candidateBookmarks = findBookmarksByPackagePath(locatorParsedCfi.a())
                val scrollMode = scrollModeState.value
                // In scroll mode the match is against the whole CFI range of the locator. In paged
                // mode it is against the parsed CFI and the visible page.
                val matchedBookmarks = candidateBookmarks.filter { bookmark ->
                    if (scrollMode) {
                        isBookmarkWithinRange(
                            bookmark = bookmark,
                            currentPageRangeCfi = packagePath
                        )
                    } else {
                        isEpubBookmarkRangeInCurrentPage(
                            bookmark = bookmark,
                            currentPageParsedCfi = locatorParsedCfi,
                            currentPageLocator = locator
                        )
                    }
                }
                // When several bookmarks match, the comparator picks the one that is logged. All
                // matches are still returned.
                val selectedBookmark = matchedBookmarks.maxWithOrNull(bookmarkComparator())
                val currentHref = locator.e().toString()
                val currentPackagePathFromHref =
                    org.readium.r2.shared.publication.html.a_2.c(locator.f())
                val currentPackagePath = locatorParsedCfi.a()
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "findBookmarkForLocator[EPUB]: visible page range match, " +
                            "scrollMode=$scrollMode, " +
                            "bookId=$currentBookId, " +
                            "href=$currentHref, " +
                            "packagePath=$currentPackagePathFromHref, " +
                            "normalizedPackagePath=$currentPackagePath, " +
                            "currentPageRangeCfi=$packagePath, " +
                            "candidateCount=${candidateBookmarks.size}, " +
                            "matchedCount=${matchedBookmarks.size}, " +
                            "selected=${selectedBookmark?.let(::describeBookmark)}, " +
                            "candidates=${candidateBookmarks.take(5).joinToString(prefix = "[", postfix = "]") { bookmark -> formatBookmarkLine(bookmark) }}, " +
                            "matched=${matchedBookmarks.take(5).joinToString(prefix = "[", postfix = "]") { bookmark -> formatBookmarkSummary(bookmark) }}"
                )
                matchedBookmarks
            }

            ReaderBookmarkType.PDF -> {
                // The locator page number is 1-based and is turned into a 0-based index, so page 1
                // becomes index 0. A missing page number or a result below 0 gives an empty list.
                val bookmarkPageIndex = locator.f().f()?.minus(1)
                    ?: return emptyList()
                if (bookmarkPageIndex < 0) {
                    return emptyList()
                }
                bookmarks.value.asSequence().filter { bookmark ->
                    matchesBookmarkPage(currentBookId, currentBookType, bookmarkPageIndex, bookmark)
                }.toList()
            }

            ReaderBookmarkType.TXT -> {
                val txtLocator =
                    locator.b(getRepositoryInfo().txtChapters) ?: return emptyList()
                val chapterIndex = txtLocator.a()
                val pageStartCharOffsetInChapter = txtLocator.b()
                // The end offset is kept at least one past the start, so the range is never empty.
                // With start 120 and a reported end of 100, the end becomes 121.
                val pageEndCharOffsetInChapter =
                    org.readium.r2.shared.publication.txt.b_2.b(locator.f())
                        ?.coerceAtLeast(pageStartCharOffsetInChapter + 1)
                if (pageEndCharOffsetInChapter != null) {
                    ReaderLogger.debug(
                        "ReaderViewModel",
                        "findBookmarkForLocator[TXT]: visible range match, " +
                                "chapterIndex=$chapterIndex, " +
                                "pageStartCharOffsetInChapter=$pageStartCharOffsetInChapter, " +
                                "pageEndCharOffsetInChapter=$pageEndCharOffsetInChapter, " +
                                "locator=${locator.toJSON()}"
                    )
                }
                bookmarks.value.asSequence().filter { bookmark ->
                    isBookmarkInRange(
                        currentBookId,
                        currentBookType,
                        pageEndCharOffsetInChapter,
                        chapterIndex,
                        pageStartCharOffsetInChapter,
                        bookmark
                    )
                }.toList()
            }
        }
    }

    fun resolveBookDisplayInfo(): BookDisplayInfo {
        val reader = Reader.analytics
        val onlineSession = reader.findOnlineSession(openConfig?.onlineBookSessionId)
        val sessionInfo = onlineSession?.bookDisplayInfo
        // An online session with no md5 has no matching local book state, so its own display info
        // is used as it is.
        if (onlineSession != null && onlineSession.bookMd5 == null) {
            return onlineSession.bookDisplayInfo
        }
        // Local book state is used only when there is no online session or its md5 matches the
        // session. This stops another book's state from leaking in.
        val state = reader.readerDeps?.bookRepository?.bookState?.value
            ?.takeIf { onlineSession == null || it.bookMd5 == onlineSession.bookMd5 }
        // For each field, a non-blank local value wins, then the session value, then an empty
        // string.
        val bookName = state?.bookName?.takeIf { it.isNotBlank() }
            ?: sessionInfo?.bookName
            ?: ""
        val author = state?.author?.takeIf { it.isNotBlank() }
            ?: sessionInfo?.author
            ?: ""
        val coverUrl = state?.coverUrl?.takeIf { it.isNotBlank() }
            ?: sessionInfo?.coverUrl
            ?: ""
        return BookDisplayInfo(bookName, author, coverUrl)
    }

    fun isFeatureAvailable(): Boolean {
        // Available only when no book session is open and the reader setting is enabled.
        return !hasOpenBookSession() && AppSettings.current.reader.enabled
    }

    suspend fun ensureCurrentBookUploadedForTranslation(): String? {
        val readerDeps = Reader.analytics.readerDeps ?: return null
        val bookRepository = readerDeps.bookRepository ?: return null
        val state = bookRepository.bookState.value ?: return null
        // The md5 from the book state is preferred, and the current book id is the fallback. Blank
        // values count as missing, so an empty id never reaches the upload use case.
        val bookMd5 = state.bookMd5?.takeIf { it.isNotBlank() }
            ?: getCurrentBookId().takeIf { it.isNotBlank() }
            ?: return null
        // A book that is already prepared returns its md5 at once, with no file path lookup and no
        // progress updates.
        if (getUploadPreparationUseCase().isPrepared(bookMd5)) {
            return bookMd5
        }
        val filePath = state.filePath?.takeIf { it.isNotBlank() }
            ?: (getRepositoryInfo() as? OnlineReadingSource)?.filePath?.takeIf { it.isNotBlank() }
            ?: return null
        // Progress is reset to 0 before the upload starts and cleared to null in the finally
        // block, so an exception or coroutine cancellation still clears the shown progress.
        updateUploadProgress(0)
        return try {
            // first() returns the first non-Progress result and then stops collecting the flow.
            // Each Progress item updates the shown percentage and is skipped. If the flow ends
            // with only Progress items, first() throws NoSuchElementException, and the finally
            // block still runs.
            val result = getUploadPreparationUseCase()
                .prepare(bookMd5, filePath)
                .first { taskResult ->
                    when (taskResult) {
                        is TaskResult.Progress -> {
                            updateUploadProgress(taskResult.percent)
                            false
                        }

                        else -> true
                    }
                }
            when (result) {
                is TaskResult.Success -> result.data
                is TaskResult.Failure, is TaskResult.Progress -> null
            }
        } finally {
            updateUploadProgress(null)
        }
    }

}
