package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import color.Color2
import com.blankj.utilcode.util.IntentUtils
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.resource.R
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import app.reader.highlight.Highlight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.m_2
import kotlinx.coroutines.flow.x_2
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.TxtDocumentLocatorKt
import org.readium.r2.shared.util.cfi.CFIUtil
import rag.RagProgress
import app.share.ui.ShowGenerateShareDialogUiState
import app.share.ui.ShowSensitiveCheckDialogUiState
import source.JumpModeData
import source.OnlineReadingSource

class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {
    private var readerInitDataLoaded = false
    private var openConfig: OpenConfig? = null

    private val locatorFlow: MutableStateFlow<Locator>
    private val linkState2: x_2<Link>
    private val chapterNavFlow: MutableStateFlow<OnlineChapterNavigationState>
    private val locatorHistory: List<Locator>
    private val bookRepositoryLazy: Lazy<*>
    private val bookmarksFlow: MutableStateFlow<List<ReaderBookmark>>
    private val uiState: MutableStateFlow<ReaderTopMenuUiState>
    private val contentState: MutableStateFlow<ErrorBarUiState>
    private val uploadBarState: MutableStateFlow<ReaderBookUploadBar.UploadState>
    private val isFocusedFlow: MutableStateFlow<Boolean>
    private val readingModeUseCase: ReadingModeUseCase
    private val navigationEvents: m_2<RagProgress>
    private val navigatorCommandsLiveData: LiveData<Event<Unit>>
    private val dialogStateMutable: MutableLiveData<Event<ShowEditNoteDialogUiState>>
    private val bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>>
    private val aiQaRequests: LiveData<Event<Boolean>>
    private val confirmDialogState: MutableLiveData<Event<RemindDialogUiState>>
    private val jumpBackState: MutableLiveData<JumpModeData>
    private val bottomMenuUiState: LiveData<JumpBackPromptUiState>
    private val currentLocatorFlow: MutableStateFlow<Locator>
    private val currentPageInfoState: MutableStateFlow<PageProgressState>
    private val bookIdFlow: x_2<String>
    private val catalogueRefreshFlow: m_2<Event<Unit>>

    private val highlightEventsLive: LiveData<Event<ShowSensitiveCheckDialogUiState>>
    private val annotationLiveData: MutableLiveData<Event<ShowGenerateShareDialogUiState>>

    private val messageEvent: LiveData<Event<ShowGenerateShareDialogUiState>>
    private val lazyBookmarkHelper: Lazy<*>

    /**
     * 书签添加失败原因。
     */
    private enum class BookmarkAddFailureReason {
        BOOKMARK_COMMUNICATOR_UNAVAILABLE,
        BOOK_ID_EMPTY,
        BOOK_TYPE_UNAVAILABLE,
        EPUB_CFI_UNAVAILABLE,
        PDF_PAGE_UNAVAILABLE,
        TXT_LOCATOR_UNAVAILABLE,
        TXT_CHAR_END_UNAVAILABLE,
        BOOKMARK_DRAFT_UNAVAILABLE,
    }

    companion object

    // 发给页面的事件
    sealed class Message2 {
        class Text(
            val text: CharSequence,
        ) : Message2()
    }

    private fun updateUploadProgress(progress: Int?) {
        // Progress is clamped to 0..100, e.g. 130 becomes 100 and -5 becomes 0. Null means no
        // upload is running and switches the bar back to Idle.
        val normalized = progress?.coerceIn(0, 100)
        uiState.value =
            uiState.value.copy(
                translationButtonUiState =
                    uiState.value.translationButtonUiState.copy(
                        uploadProgress = normalized,
                    ),
            )
        uploadBarState.value =
            if (normalized == null) {
                ReaderBookUploadBar.UploadState.Idle
            } else {
                ReaderBookUploadBar.UploadState.Uploading(normalized, ConversionUploadMessage.Translation)
            }
    }

    /**
     * 判断收藏项是否属于当前打开的书籍。
     * 同时比较bookId和bookType，避免同ID但不同类型（如EPUB ID=1和PDF ID=1）的误判。
     */
    private fun isBookmarkForCurrentBook(
        bookmark: ReaderBookmark,
        currentBookId: String,
        currentBookType: ReaderBookmarkType,
    ): Boolean = bookmark.bookId == currentBookId && bookmark.bookType == currentBookType

    private fun getRequestCode(): Int = Color2.resolve(855669759)

    private fun updateTtsSupported(supportTts: Boolean) {
        // Returning early on an unchanged value keeps the reading-mode use case from being told
        // again about the same TTS support.
        val oldValue = isFocusedFlow.value
        if (oldValue == supportTts) {
            ReaderLogger.debug(
                "ReaderViewModel",
                "updateTtsSupported: unchanged, supportTts=$supportTts",
            )
            return
        }
        ReaderLogger.info(
            "ReaderViewModel",
            "updateTtsSupported: $oldValue -> $supportTts",
        )
        // The flow is updated before the use case, so anything reading the flow sees the new value
        // first.
        isFocusedFlow.value = supportTts
        readingModeUseCase.updateSupportTts(supportTts)
    }

    private suspend fun createMergedHighlightLocator(
        mergedParsedCfi: CFIUtil.b_2,
        deletedHighlightList: List<Highlight>,
        injector: ReaderInjector,
        selectionLocator: Locator,
    ): Locator? {
        // The merged CFI drives both the locator and the text lookup; if either cannot be resolved
        // the merge yields null and the caller must keep the original highlights.
        val mergedCfi = mergedParsedCfi.e()
        val mergedLocator = injector.resolveLocator(mergedCfi) ?: return null
        // Attributes are built from the new selection plus every highlight being replaced, so the
        // merged locator keeps what the overlapping pieces carried.
        val overlappedAttrs =
            buildTranslationAttributes(
                listOf(selectionLocator) + deletedHighlightList.map { it.locator },
            )
        val locatorWithAttrs =
            mergedLocator.copy(
                locations =
                    mergedLocator.locations.copy(
                        otherLocations =
                            mergedLocator.locations.otherLocations + overlappedAttrs,
                    ),
            )
        val mergedText =
            injector.resolveText(
                locatorWithAttrs,
                mergedCfi,
            )
        // A resolved but empty text is treated like a failure, so a merged highlight never ends up
        // with no text.
        if (mergedText == null || mergedText.e().isNullOrEmpty()) {
            ReaderLogger.warn("ReaderViewModel", "createMergedHighlightLocator: merged text unavailable, cfi=$mergedCfi")
            return null
        }
        return locatorWithAttrs.copy(text = mergedText)
    }

    /**
     * 判断 EPUB 书签是否处于当前页可见范围内。
     * 使用 normalizeCfiPath 消除 CFI 路径格式差异导致的误判。
     */
    private fun isEpubBookmarkRangeInCurrentPage(
        bookmark: ReaderBookmark,
        currentPageParsedCfi: CFIUtil.b_2,
        currentPageLocator: Locator,
    ): Boolean {
        // A null or blank CFI, or one that fails to parse, means the bookmark cannot be placed, so
        // it is never reported as visible.
        val bookmarkCfi = bookmark.cfi?.takeUnless { it.isBlank() } ?: return false
        val bookmarkParsedCfi = CFIUtil.p(bookmarkCfi) ?: return false

        // 先验证 spine 一致性
        if (bookmarkParsedCfi.a() !=
            currentPageParsedCfi.a()
        ) {
            return false
        }

        var bookmarkStart = bookmarkParsedCfi.c().d()
        val pageRange = currentPageParsedCfi.c()

        // 归一化后进行比较，消除 CFI 路径格式差异
        val normalizedBookmarkStart = normalizeCfiPath(bookmarkStart)
        val normalizedPageStart = normalizeCfiPath(pageRange.d())
        ReaderLogger.debug(
            "ReaderViewModel",
            "isEpubBookmarkRangeInCurrentPage: normalizedBookmarkStart=" +
                "$normalizedBookmarkStart, normalizedPageStart=$normalizedPageStart",
        )

        // 在线阅读源：书签位于章节首页锚点时直接视为命中当前页
        if (repositoryInfo is OnlineReadingSource) {
            val chapterAnchor =
                org.readium.r2.shared.publication.j_2
                    .a(currentPageLocator.locations)

            if (TocLinkResolver.isBookmarkAtChapterStart(bookmarkStart, chapterAnchor?.c())) {
                ReaderLogger.debug("ReaderViewModel", "isEpubBookmarkRangeInCurrentPage: matched Native first-page anchor")
                return true
            }
        }

        // A collapsed page range has no span to test, so only an exact normalized match with the
        // page start counts.
        if (pageRange.e()) {
            return normalizedBookmarkStart == normalizedPageStart
        }

        // For a range, only compare the bookmark start at the depth both page-range ends share;
        // deeper bookmark steps are truncated and padded with 0 so a position inside the first
        // node still falls within the range.
        val commonDepth = pageRange.d().g().size.coerceAtMost(pageRange.c().g().size)
        if (bookmarkStart.g().size > commonDepth) {
            bookmarkStart = CFIUtil.d_2(bookmarkStart.g().take(commonDepth), 0)
        }
        // The page range is treated as half-open: the start is included, the end is not. The
        // normalized-start equality check also catches bookmarks that differ from the page start
        // only in path format.
        return (pageRange.d() <= bookmarkStart && bookmarkStart < pageRange.c()) ||
            normalizedBookmarkStart == normalizedPageStart
    }

    private fun executeAfterLogin() {
        ReaderLogger.debug("ReaderViewModel", "execute action after logged in")
        // User data is refreshed before reader data after login.
        refreshUserData()
        refreshReaderData()
    }

    private fun uploadAndShare(
        bookId: String,
        bookFilePath: String,
    ) {
        viewModelScope.launch {
            uploadPreparationUseCase
                .prepare(bookId, bookFilePath)
                .collect(UploadStateCollector(this@ReaderViewModel))
        }
    }

    private suspend fun createShare(bookId: String) {
        val reader = Reader
        val onlineSource = reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        // Online books share their title text instead of a server share link; the loading
        // indicator is hidden before either outcome.
        if (onlineSource != null) {
            // 在线书：直接使用在线会话提供的文本发起分享
            hideLoading()
            val message = onlineSource.bookTitle
            // A blank title produces the same failure toast as a failed share lookup.
            if (message.isNotBlank()) {
                val shareIntent = IntentUtils.b(message)
                BaseApp.getInstance().startActivity(shareIntent)
            } else {
                showToastResource(R.string.str_generate_share_failed)
            }
            return
        }
        // A missing communicator or share repository gives a null result, which ends in the
        // failure toast.
        val result = reader.getCommunicator()?.shareRepository?.getShareInfo(bookId)
        ReaderLogger.debug(
            tag,
            "createShare: result=$result",
        )
        hideLoading()
        if (result is Result.Success) {
            val shareInfo = result.data
            val shareIntent = IntentUtils.b(shareInfo.url)
            BaseApp.getInstance().startActivity(shareIntent)
        } else {
            showToastResource(R.string.str_generate_share_failed)
        }
    }

    /**
     * Returns the first reason a bookmark cannot be added at the current position, or null when
     * all checks pass. The repository and book id are checked before the book type.
     */
    private fun checkBookmarkAddFailure(): BookmarkAddFailureReason? {
        val reader = Reader
        val communicator = reader.getCommunicator()
        if (communicator?.bookmarkRepository == null) {
            return BookmarkAddFailureReason.BOOKMARK_COMMUNICATOR_UNAVAILABLE
        }
        val currentBookId = reader.getCommunicator()?.bookRepository?.bookId.orEmpty()
        if (currentBookId.isBlank()) return BookmarkAddFailureReason.BOOK_ID_EMPTY

        val currentLocator = currentLocatorFlow.value
        val reason =
            when (getBookmarkType()) {
                ReaderBookmarkType.Epub -> {
                    val epubCfi = org.readium.r2.shared.publication.html.a_2.b(currentLocator.locations)
                    if (epubCfi.isNullOrBlank()) BookmarkAddFailureReason.EPUB_CFI_UNAVAILABLE else null
                }
                ReaderBookmarkType.Txt -> {
                    val txtLocator = TxtDocumentLocatorKt.b(currentLocator, repositoryInfo.publication)
                    if (txtLocator == null) {
                        return BookmarkAddFailureReason.TXT_LOCATOR_UNAVAILABLE
                    }
                    val charEndOffset = org.readium.r2.shared.publication.txt.b_2.b(currentLocator.locations)
                    if (charEndOffset == null) {
                        return BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                    }
                    // A TXT bookmark needs an end offset at or after the locator's start; an end
                    // before the start is reported the same way as a missing end.
                    if (charEndOffset < txtLocator.b()) {
                        BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                    } else {
                        null
                    }
                }
                ReaderBookmarkType.Pdf -> {
                    val pdfPage = currentLocator.locations.position ?: return BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                    // PDF positions are taken as 1-based, so the page index is position minus one;
                    // position 0 or less is rejected.
                    if (pdfPage - 1 < 0) {
                        BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                    } else {
                        null
                    }
                }
                // An unknown book type is reported only after the repository and book id checks
                // have passed.
                null -> BookmarkAddFailureReason.BOOK_TYPE_UNAVAILABLE
            }
        return reason
    }

    /**
     * 判断书签是否处于当前阅读范围内。
     */
    private fun isBookmarkWithinRange(
        bookmark: ReaderBookmark,
        currentPageRangeCfi: String,
    ): Boolean {
        // Bookmarks without a usable CFI are never within range, and no intersection test is run
        // for them.
        val bookmarkCfi = bookmark.cfi?.takeUnless { it.isBlank() }
        if (bookmarkCfi != null) {
            val intersects = CFIUtil.l(bookmarkCfi, currentPageRangeCfi)
            return intersects
        }
        return false
    }

    private inline fun runIfLoggedIn(
        text: String,
        action: () -> Unit,
    ) {
        // The action runs only when the text check passes; otherwise the selection UI is dismissed
        // so it does not stay open.
        if (checkAndToastTextValidity(text)) {
            action()
        } else {
            hideSelectionUi()
        }
    }
}
