package com.solviria.app.reader.page

import action.ClickAction
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import annotations.AnnotationState
import bookinfo.PdfBookRepositoryInfo
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.extensions.findCurChapterLink
import com.solviria.app.reader.utils.extensions.findCurChapterLinkSync
import com.solviria.app.reader.utils.extensions.findLinkByLocator
import com.solviria.app.reader.utils.extensions.findNextChapterLink
import com.solviria.app.reader.widget.resolveHighlightColor
import com.solviria.app.resource.R
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import app.livedata.Event
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.a
import org.readium.r2.shared.publication.txt.c
import org.readium.r2.shared.util.cfi.CFIUtil
import readbook.ReadBook2

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {


    companion object {
        private const val TAG = "ReaderViewModel"
    }

    private var preferredTocHref: String? = null
    private val locatorFlow: MutableStateFlow<Locator>
    val currentLocator: StateFlow<Locator>

    private var currentLocator2: Locator? = null

    private val linkState = MutableStateFlow<Link?>(null)


    private val listenReadSyncManagerLazy: Lazy<ListenReadSyncManager>

    private val ttsDisplaySettingsState = MutableStateFlow(TtsDisplaySettingsUiState())

    private val contentState = MutableStateFlow(ErrorBarUiState())

    private var isTtsActive: Boolean = false
    private var hasPendingPdfDirectTts: Boolean = false

    private val currentPageInfoState: MutableStateFlow<PageProgressState>

    val bookIdFlow: StateFlow<String>

    private val readingModeUseCase: ReadingModeUseCase

    private val entryGuideEligibilityFlow: Flow<Boolean>
    private val annotationFlow: StateFlow<AnnotationState>

    private val highlightCandidatesState = MutableStateFlow<List<Highlight>>(emptyList())
    private val annotationsState = MutableStateFlow<List<Highlight>>(emptyList())

    private val decorationsLazy: Lazy<Flow<List<Decoration>>>
    private val aiQaRequests: LiveData<Event<Boolean>>

    private val confirmDialogState = MutableLiveData<Event<RemindDialogUiState>>()

    private val annotationStateLiveData: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()

    private val clickActionState = MutableLiveData<Event<ClickAction>>()

    private val expandedFlow = MutableStateFlow(false)

    private val bottomMenuUiState: LiveData<JumpBackPromptUiState>

    private val locatorHistory = mutableListOf<Locator>()

    private val chapterNavFlow = MutableStateFlow<OnlineChapterNavigationState?>(null)
    private var internalLinkJob: Job? = null


    suspend fun findCatalogueIndex(visualNavigator: VisualNavigator) {
        val currentPageLocator = currentLocator.value
        Logger.d(tag, "findCatalogueIndex: currentPageLocator=${currentPageLocator.toJSON()}")

        when (visualNavigator) {
            is EpubNavigatorFragment -> {
                linkState.value = getBookRepositoryInfo().publication.findCurChapterLink(
                    currentPageLocator,
                    visualNavigator
                )
            }
            is TxtNavigatorFragment -> {
                val value = getBookRepositoryInfo().publication.findCurChapterLinkSync(
                    currentPageLocator
                )
                Logger.d(
                    tag,
                    "findCatalogueIndex: locator.locations.chapterIndex=${currentPageLocator.locations.a()}, value=$value"
                )
                linkState.value = value
            }
            is NativeNavigatorFragment -> {
                // Prefer the chapter index resolved from the locator and the engine's current
                // chapter; the visible page range is used only when it belongs to that same
                // chapter, otherwise the bare chapter position stands in for both ends.
                val chapterIndex = TocLinkResolver.resolveChapterIndex(
                    currentPageLocator.locations.a(),
                    ReadBook2.ReadBookHolder.currentChapterIndex()
                )
                // A missing position in the chapter counts as its start, so the lookup still
                // returns the first entry of the chapter.
                val chapterPos = currentPageLocator.locations.c() ?: 0
                val visiblePageRange = visualNavigator.currentVisiblePageRange()
                    ?.takeIf { it.chapterIndex == chapterIndex }
                val tocLinks = filterTocLinks(getTocLinks(visualNavigator))
                // A failure in book classification is logged and swallowed so that the current
                // catalogue entry is still resolved; the novel check below then answers from
                // whatever state is already held.
                try {
                    getBookNovelJudgeUseCase().judgeBook(
                        getBookRepositoryInfo(),
                        tocLinks,
                        Reader.analytics.getReaderDependencies()?.getBookRepository()?.getBookId()
                    )
                } catch (e: Throwable) {
                    Logger.e(tag, "findCatalogueIndex: Native novel judge failed", e)
                }
                // Read once into a local so the lookup and the clearing step below both see the
                // same value even though the field may be reset here.
                val preferredHref = preferredTocHref
                // For novels the TOC is taken as one entry per chapter, so the chapter index
                // selects the link directly; a shorter TOC gives null and falls through to the
                // title match.
                val value = if (isNovelBook()) {
                    tocLinks.getOrNull(chapterIndex)
                } else {
                    TocLinkResolver.findTocLink(
                        tocLinks = tocLinks,
                        chapterIndex = chapterIndex,
                        visibleStart = visiblePageRange?.charStart ?: chapterPos,
                        visibleEnd = visiblePageRange?.charEndInclusive ?: chapterPos,
                        preferredHref = preferredHref,
                        resolveHref = { href -> visualNavigator.resolveTocHref(href) }
                    )
                }
                // 首选目录链接不在当前可见范围内时清除
                preferredHref?.let { href ->
                    val resolved = visualNavigator.resolveTocHref(href)
                    // The preferred href is kept when it cannot be resolved or no visible range is
                    // known, and also while it points inside the visible range; it is dropped only
                    // once it resolves to a position off the visible page.
                    when {
                        resolved == null || visiblePageRange == null -> Unit
                        resolved.first == visiblePageRange.chapterIndex &&
                            resolved.second in visiblePageRange.charStart..visiblePageRange.charEndInclusive -> Unit
                        else -> preferredTocHref = null
                    }
                }
                Logger.d(
                    tag,
                    "findCatalogueIndex[Native]: locatorChapterIndex=${currentPageLocator.locations.a()}, engineChapterIndex=${ReadBook2.ReadBookHolder.currentChapterIndex()}, resolvedChapterIndex=${chapterIndex}, chapterPos=${chapterPos}, visiblePageRange=${visiblePageRange}, preferredHref=${preferredHref}, selected=${value?.title}"
                )
                // When no link was found, match by trimmed title: the locator's title first, else
                // the engine's chapter title if not blank. With neither, the link state becomes
                // null.
                linkState.value = value ?: run {
                    val fallbackTitle = currentPageLocator.title
                        ?: visualNavigator.chapterTitleAt(chapterIndex).takeIf { it.isNotBlank() }
                    fallbackTitle?.trim()?.let { titleText ->
                        tocLinks.firstOrNull { link ->
                            link.title?.trim() == titleText
                        }
                    }
                }
                // Returns early so the native branch never reaches the generic locator lookup.
                return
            }
            else -> {
                linkState.value = currentPageLocator.findLinkByLocator(
                    getBookRepositoryInfo().publication,
                )
            }
        }

    }

    fun getUiState2(): LiveData<Event<JumpLocatorUiState>> {
        return annotationStateLiveData
    }

    fun getListenReadSyncManager(): ListenReadSyncManager = listenReadSyncManagerLazy.value

    fun findHighlightById(id: String): Highlight? =
        annotationsState.value.find { it.id == id }



    /**
     * 点击添加下划线
     */
    fun handleClickAddUnderline(
        data: SelectionOperateData,
        injector: HighlightInjector,
    ) {
        Logger.d(TAG, "handleClickAddUnderline")

        //交叉重叠的单独笔记 文字中添加下划线 禁止操作
        val relationMap = data.relationMap
        // A selection that crosses any existing note is refused before any underline is merged or
        // saved.
        val intersectingNotes = CfiRelationAnalyzer.flattenRelations(
            source = relationMap,
            resultTypes = CFIUtil.CfiCompareResult.a(),
            style = HighlightStyle.NOTE
        )
        if (intersectingNotes.isNotEmpty()) {
            val idList = intersectingNotes.joinToString(
                separator = ", ",
                prefix = "[",
                postfix = "]"
            ) { it.target.id }

            val rangeList = intersectingNotes.joinToString { it.range.toReadableString() }

            Logger.w(
                TAG,
                "handleClickAddUnderline: exist intersecting note, " +
                        "selectionCfi=${data.selectionData.completeCfi}, noteRanges=[$rangeList], idList=${idList}"
            )
            showToastResource(R.string.str_unable_to_continue_underlining_text_in_notes)
            return
        }

        //获取已经添加的文字下划线
        val intersectingUnderlines = CfiRelationAnalyzer.flattenRelations(
            source = relationMap,
            resultTypes = CFIUtil.CfiCompareResult.a(),
            style = HighlightStyle.UNDERLINE
        )

        //没有相交的下划线
        if (intersectingUnderlines.isEmpty()) {
            Logger.d(TAG, "handleClickAddUnderline: no any intersecting underline, direct add")
            saveHighlight(HighlightStyle.UNDERLINE, selectionData = data.selectionData)
        } else {
            val selectionData = data.selectionData
            val selectionParsedCfi = selectionData.parsedCfi
            val selectionCoversSource =
                CfiRelationAnalyzer.coversSource(selectionData.locator)
            // When the selection covers the source text, underlines that do not cover it are left
            // out of the merge, although all intersecting underlines are still passed on to be
            // replaced.
            val handledIntersectingUnderlines = intersectingUnderlines.filterNot {
                selectionCoversSource &&
                        !CfiRelationAnalyzer.coversSource(it.target.locator)
            }
            val intersectingParsedCfi = handledIntersectingUnderlines.map { it.target.parsedCfi }

            // The selection and the kept underlines are merged into one CFI range, so overlapping
            // underlines become a single highlight rather than stacked ones.
            val mergedParsedCfi =
                CFIUtil.m(
                    listOf(selectionParsedCfi, *intersectingParsedCfi.toTypedArray())
                )
            // If the merge fails, nothing is saved and the existing underlines stay as they are.
            if (mergedParsedCfi == null) {
                Logger.e(TAG, "handleClickAddUnderline: mergedParsedCfi failed!!")
                return
            }
            // Merged saving runs in the view model scope, so it is cancelled if the view model is
            // cleared before it ends.
            viewModelScope.launch {
                saveMergedHighlight(
                    HighlightStyle.UNDERLINE,
                    mergedParsedCfi,
                    intersectingUnderlines,
                    injector,
                    data.selectionData.completeCfi,
                    data.selectionData.locator
                )
            }
        }
    }


    fun setTtsDisplaySettings(state: TtsDisplaySettingsUiState) {
        // The shown colour is always derived from the custom colour, so any highlight colour
        // passed in is replaced.
        ttsDisplaySettingsState.value = state.copy(
            highlightColor = resolveHighlightColor(state.customHighlightColor)
        )
    }

    fun getAnnotationState(): StateFlow<AnnotationState> = annotationFlow


    fun beginTtsPlaybackPreparation() {

        // Only the PDF reader has this preparation step; other formats leave the TTS flags
        // unchanged.
        if (getBookRepositoryInfo() !is PdfBookRepositoryInfo) {
            Logger.w(TAG, "beginTtsPlaybackPreparation: ignore non-PDF reader")
            return
        }
        // Marks TTS active at once so the controls update while PDF text recognition is still
        // pending; finishTtsPlaybackPreparation clears only the pending flag.
        hasPendingPdfDirectTts = true
        isTtsActive = true
        updateTtsControlState()
        Logger.d(TAG, "beginTtsPlaybackPreparation: PDF OCR pending")
    }

    fun findTtsCatalogueLink(locator: Locator, visualNavigator: VisualNavigator): Link? {
        val chapterIndex = locator.locations.a()
        // The position-based TOC match applies only to the native navigator with a known chapter
        // index; every other case, and a failed match, uses the generic locator lookup.
        if (chapterIndex != null && visualNavigator is NativeNavigatorFragment) {
            val tocLinks = filterTocLinks(getTocLinks(visualNavigator))
            val chapterPos = locator.locations.c()
            return TocLinkResolver.findTocLinkAtPosition(
                tocLinks = tocLinks,
                chapterIndex = chapterIndex,
                position = chapterPos ?: 0,
                resolveHref = visualNavigator::resolveTocHref
            ) ?: locator.findLinkByLocator(getBookRepositoryInfo().publication)
        }
        return locator.findLinkByLocator(getBookRepositoryInfo().publication)
    }

    suspend fun getNextChapter(visualNavigator: VisualNavigator): Locator? {
        val publication = getBookRepositoryInfo().publication
        // The next chapter lookup needs a NavigatorFragment; other navigators get null.
        if (visualNavigator !is NavigatorFragment) return null
        return publication.findNextChapterLink(
            currentLocator.value,
            visualNavigator
        )?.let { link ->
            publication.locatorFromLink(link)
        }
    }

    fun setOnlineFenviRia(state: OnlineChapterNavigationState) {
        chapterNavFlow.value = state
    }

    fun finishTtsPlaybackPreparation() {
        // Guarded so a finish call without a matching begin does not trigger an extra control
        // update.
        if (!hasPendingPdfDirectTts) {
            Logger.d(TAG, "finishTtsPlaybackPreparation: no pending preparation")
            return
        }
        hasPendingPdfDirectTts = false
        updateTtsControlState()
        Logger.d(TAG, "finishTtsPlaybackPreparation")
    }

    /**
     * 获取高亮数量
     */
    fun getHighlightCount(): Int {
        // Counts saved annotations plus pending candidates, so a highlight that is in both lists
        // is counted twice.
        return annotationsState.value.size + highlightCandidatesState.value.size
    }

    /**
     * 点击取消下划线
     */
    fun handleClickCancelUnderline(data: SelectionOperateData) {
        // An explicitly selected highlight takes priority; otherwise the first underline equal to
        // or containing the selection is cancelled. Partial overlaps are not cancelled.
        val canceledUnderline = data.selectedHighlight ?: CfiRelationAnalyzer.flattenRelations(
            source = data.relationMap,
            resultTypes = listOf(
                CFIUtil.CfiCompareResult.EQUAL,
                CFIUtil.CfiCompareResult.B_CONTAINS_A
            ),
            style = HighlightStyle.UNDERLINE
        ).let {
            if (it.isNotEmpty()) {
                it[0].target
            } else {
                Logger.e(TAG, "handleClickCancelUnderline: not find any canceled underline")
                null
            }
        }
        Logger.d(TAG, "handleClickCancelUnderline: canceledUnderline=${canceledUnderline}")
        canceledUnderline?.let {
            deleteHighlight(it)
        }
    }

    /**
     *  页面变化回调
     */
    fun onPageChanged(
        pageIndex: Int,
        totalPages: Int,
        locator: Locator,
        chapterCurrentPage: Int?,
        chapterTotalPages: Int?,
        useProvidedPageMetrics: Boolean
    ) {
        Logger.d(
            TAG,
            "onPageChanged: pageIndex=${pageIndex}, totalPages=${totalPages}, locator=${locator.toJSON()}"
        )
        // A page change while an internal link jump is still running cancels that jump, so the
        // page the user turned to is the one kept.
        if (internalLinkJob?.isActive == true) {
            cancelInternalLinkJump("onPageChanged")
        }
        // The page index is zero-based and shown one-based, clamped to at least 1; for example,
        // index 0 or -1 both show as "1".
        updatePageProgress(
            (pageIndex + 1).coerceAtLeast(1).toString(),
            totalPages,
            locator,
            chapterCurrentPage,
            chapterTotalPages,
            useProvidedPageMetrics
        )
        onCurrentPageUpdated()
        trackPageTurn(pageIndex, totalPages, locator)
        notifyPageChanged()
    }

    fun getDecorations2(): Flow<List<Decoration>> = decorationsLazy.value

}
