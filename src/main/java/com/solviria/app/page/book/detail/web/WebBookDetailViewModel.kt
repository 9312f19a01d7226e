/*
 * Runs a web book detail page. It publishes a header state and a list of per-source states, first
 * from the navigation params and then from the repository's online source detail. Once the detail
 * arrives, it fetches previews for eligible sources, at most two at a time, through
 * RaldeVanTaskCoordinator. Each preview is merged into its source entry, and the header borrows a
 * description if it has none yet. Clicking a source either opens a bookshelf copy in the reader or
 * emits an open request, which the view passes back to createOnlineBookSource. All preview work
 * shares one session id, so stopPreviews can cancel it before any reload, open or clear.
 */
package com.solviria.app.page.book.detail.web

import android.content.Context
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.ui.binding.ImageResData
import app.raldevan.RaldeVanSourcePreview
import app.raldevan.RaldeVanTaskParseRules
import app.livedata.Event
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.webbook.detail.WebBookDetailHeaderUiState
import app.webbook.detail.WebBookSourceUiState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.WebBookOnlineSource
import com.solviria.app.data.model.domain.search.WebBookOnlineSourceDetail
import com.solviria.app.data.model.domain.search.WebBookParseRules
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.raldevan.engine.RaldeVanOnlineBookSource
import com.solviria.app.raldevan.engine.RaldeVanTaskCoordinator
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.reader.utils.defaultCoverFor
import com.solviria.app.resource.R
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.UUID
import kotlin.coroutines.resume

/**
 * All LiveData here is written with .value from viewModelScope or from callers of loadPageData, so
 * writes must happen on the main thread.
 */
class WebBookDetailViewModel(
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderLauncher,
) : BaseViewModel() {

    /**
     * Header state. Every republish carries over the previous introductionExpanded flag.
     */
    private val uiState = MutableLiveData<WebBookDetailHeaderUiState>()
    val uiStateLive: LiveData<WebBookDetailHeaderUiState> = uiState

    /**
     * Each open request is wrapped in its own Event and emitted only by openSource.
     */
    private val openRequest = MutableLiveData<Event<WebBookReaderOpenRequest>>()
    val openRequestLive: LiveData<Event<WebBookReaderOpenRequest>> = openRequest

    private val sourceStates = MutableLiveData<List<WebBookSourceUiState>>()
    val sourceStatesLive: LiveData<List<WebBookSourceUiState>> = sourceStates

    /**
     * The params that were last loaded. loadPageData compares against them to skip repeat loads.
     */
    private var params: WebBookDetailParams? = null
    private var pageDataJob: Job? = null
    private var sourcePreviewJob: Job? = null
    /**
     * A single id for this view model's lifetime, so cancelSession in stopPreviews reaches every
     * task that awaitSourcePreview starts.
     */
    private val previewSessionId = "web-book-preview-${UUID.randomUUID()}"

    // Allows at most two source previews to load at the same time.
    private val previewSemaphore = Semaphore(2)
    /**
     * Keyed by bookSourceId and filled only after a successful detail load. Until then, openSource
     * finds nothing and clicks are ignored.
     */
    private var sourcesById: Map<String, WebBookOnlineSource> = emptyMap()

    fun loadPageData(params: WebBookDetailParams) {
        // Equal params with a state already published (for example, the view subscribing again)
        // skip the reload entirely.
        if (params == this.params && uiState.value != null) return
        this.params = params
        // Cleared first so clicks during a reload cannot reach sources from the previous book.
        sourcesById = emptyMap()
        pageDataJob?.cancel()
        stopPreviews()

        // Fallback entries from the params are shown at once, so the page has content before the
        // network answers.
        val fallbackSources = buildSourceStates(params)
        publishUiState(params.title, params.author, params.cover, params.description, fallbackSources)
        // Without a unified id there is no detail to fetch. The fallback entry was already built
        // with previewReady true.
        if (params.bookUnifiedId.isBlank()) return

        pageDataJob = viewModelScope.launch {
            when (val result = searchBooksRepository.getWebBookOnlineSources(params.bookUnifiedId)) {
                is Result.Success -> {
                    val detail = result.data
                    // If two sources share a bookSourceId, associateBy keeps the last one.
                    sourcesById = detail.sources.associateBy { it.bookSourceId }
                    fillStateFromDetail(detail, params)
                    startSourcePreviews(detail)
                }
                else -> {
                    // On any non-success result, each current entry goes through resolveBaseUrl,
                    // the same step applied when a single preview fails.
                    sourceStates.value = sourceStates.value?.map { it.resolveBaseUrl() }
                }
            }
        }
    }

    fun retry() {
        postRecreateActivity()
    }

    fun createOnlineBookSource(request: WebBookReaderOpenRequest): RaldeVanOnlineBookSource {
        return RaldeVanOnlineBookSource(
            context = appContext,
            bookSourceId = request.bookSourceId,
            bookTitle = request.title,
            bookAuthor = request.author,
            bookCover = request.cover,
            siteCode = request.siteCode,
            library = request.library,
            bookLanguage = request.language,
            tocUrl = request.tocUrl,
            firstChapterUrl = request.firstChapterUrl,
            parseRules = request.parseRules,
            bookRepository = bookRepository,
        )
    }

    /**
     * Jobs and coordinator tasks are cancelled before the base class clears.
     */
    override fun onCleared() {
        pageDataJob?.cancel()
        stopPreviews()
        super.onCleared()
    }

    private fun buildSourceStates(params: WebBookDetailParams): List<WebBookSourceUiState> {
        // With neither a detail URL nor a store name there is nothing to show, so the list starts
        // empty.
        if (params.detailUrl.isBlank() && params.storeName.isBlank()) return emptyList()
        return listOf(
            createSourceUiState(
                title = params.title,
                author = params.author,
                cover = params.cover,
                description = params.description,
                storeId = params.storeId,
                storeName = params.storeName,
                detailUrl = params.detailUrl,
                previewReady = params.bookUnifiedId.isBlank(),
            ),
        )
    }

    /**
     * Each header field prefers the detail value and falls back to the params when the detail
     * value is blank. The chosen values are reused for every source entry.
     */
    private fun fillStateFromDetail(detail: WebBookOnlineSourceDetail, fallback: WebBookDetailParams) {
        val title = detail.title.ifBlank { fallback.title }
        val author = detail.primaryAuthor.ifBlank { fallback.author }
        val cover = detail.coverUrl.ifBlank { fallback.cover }
        val description = detail.description.ifBlank { fallback.description }
        val sources = detail.sources.map { source ->
            createSourceStateFor(
                source = source,
                title = title,
                author = author,
                cover = cover,
                description = description,
            )
        }
        publishUiState(title, author, cover, description, sources)
    }

    private fun publishUiState(
        title: String,
        author: String,
        cover: String,
        description: String,
        sources: List<WebBookSourceUiState>,
    ) {
        // Reusing the same ObservableBoolean keeps the introduction's expanded or collapsed state
        // across republishes.
        val introductionExpanded = uiState.value?.introductionExpanded ?: ObservableBoolean(false)
        // Placeholder and error colours are derived from the title, so they change only when the
        // title does.
        val coverColor = title.defaultCoverFor()
        uiState.value = WebBookDetailHeaderUiState(
            title = TextSpec.FromString(title),
            author = TextSpec.FromString(author),
            cover = ImageResData(
                imageRes = ImageResource.DrawablePath(cover),
                placeholder = ImageResource.ColorSource(coverColor),
                error = ImageResource.ColorSource(coverColor),
            ),
            showIntroduction = description.isNotBlank(),
            introduction = TextSpec.FromString(description),
            sourceCountText = TextSpec.FromString(appContext.getString(R.string.str_web_book_online_source_count, sources.size)),
            introductionExpanded = introductionExpanded,
        )
        // The header is set before the source list, so the count text and the list stay in step.
        sourceStates.value = sources
    }

    /**
     * previewReady is the negation of the filter in startSourcePreviews, so sources that will
     * never be previewed start out ready.
     */
    private fun createSourceStateFor(
        source: WebBookOnlineSource,
        title: String,
        author: String,
        cover: String,
        description: String,
    ): WebBookSourceUiState = createSourceUiState(
        title = title,
        author = author,
        cover = cover,
        description = description,
        storeId = source.bookSourceId,
        storeName = source.siteCode,
        detailUrl = source.preferredDetailUrl(),
        previewReady = source.bookSourceId.isBlank() || source.introductionUrl.isBlank(),
    )

    /**
     * onClickAction binds every entry to openSource, which finds the real source through storeId.
     */
    private fun createSourceUiState(
        title: String,
        author: String,
        cover: String,
        description: String,
        storeId: String,
        storeName: String,
        detailUrl: String,
        previewReady: Boolean,
    ): WebBookSourceUiState = WebBookSourceUiState(
        title = TextSpec.FromString(title),
        introduction = TextSpec.FromString(description),
        sourceName = TextSpec.FromString(storeName),
        showPreviewContent = true,
        showIntroduction = description.isNotBlank(),
        detailUrl = detailUrl,
        storeId = storeId,
        rawTitle = title,
        rawAuthor = author,
        rawCover = cover,
        rawDescription = description,
        rawSourceName = storeName,
        previewReady = previewReady,
        onClickAction = ::openSource,
    )

    /**
     * An entry whose storeId is not in sourcesById (such as a fallback entry, or any entry during
     * a reload) does nothing.
     */
    private fun openSource(source: WebBookSourceUiState) {
        val onlineSource = sourcesById[source.storeId] ?: return
        val local = bookRepository.findOnlineBookInBookshelf(onlineSource.bookSourceId)
        // A bookshelf copy that is not deleted and is an online source opens directly in the
        // reader by book id, without sending an open request.
        if (local != null && !local.isBookDeleted() && local.bookSource is BookSource.OnlineSource) {
            stopPreviews()
            readerModuleAccessor.launchFromViewModel(
                this,
                ReaderLauncher.ReaderLaunchParam(local.bookId),
            )
            return
        }
        // Opening starts at the first page if known, otherwise at the table of contents. If both
        // are blank, the click is ignored.
        val firstChapterUrl = onlineSource.firstPageUrl.ifBlank { onlineSource.tocUrl }
        if (firstChapterUrl.isBlank()) return
        stopPreviews()
        openRequest.value = Event(
            WebBookReaderOpenRequest(
                bookSourceId = onlineSource.bookSourceId,
                title = source.rawTitle,
                author = source.rawAuthor,
                cover = source.rawCover,
                siteCode = onlineSource.siteCode,
                library = onlineSource.library,
                language = onlineSource.language,
                tocUrl = onlineSource.tocUrl,
                firstChapterUrl = firstChapterUrl,
                parseRules = onlineSource.parseRules.toParseRuleSet(),
            ),
        )
    }

    /**
     * Any earlier preview batch is cancelled first. Only sources with both an id and an
     * introduction URL are fetched.
     */
    private fun startSourcePreviews(detail: WebBookOnlineSourceDetail) {
        stopPreviews()
        val sources = detail.sources.filter { it.bookSourceId.isNotBlank() && it.introductionUrl.isNotBlank() }
        if (sources.isEmpty()) return
        sourcePreviewJob = viewModelScope.launch {
            sources.map { source ->
                async {
                    // The semaphore lets two previews run at once. The other async blocks wait for
                    // a permit, so a slow site delays the rest.
                    previewSemaphore.withPermit {
                        // Previews use the detail's title, not the fallback title. A failure
                        // resets only that source's entry.
                        awaitSourcePreview(source, detail.title)
                            .onSuccess { preview -> applySourcePreview(source.bookSourceId, preview) }
                            .onFailure { clearSourcePreview(source.bookSourceId) }
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Turns the coordinator's callback into a suspend call. Cancelling the caller cancels the
     * coordinator session returned for this source.
     */
    private suspend fun awaitSourcePreview(
        source: WebBookOnlineSource,
        title: String,
    ): kotlin.Result<RaldeVanSourcePreview> = suspendCancellableCoroutine { continuation ->
        val session = RaldeVanTaskCoordinator.previewSource(
            context = appContext,
            sessionId = previewSessionId,
            bookSourceId = source.bookSourceId,
            title = title,
            previewUrl = source.introductionUrl,
            siteCode = source.siteCode,
            parseRules = source.parseRules.toParseRuleSet(),
        ) { result ->
            if (continuation.isActive) {
                // The isActive check means a callback arriving after cancellation, or a second
                // callback, is dropped instead of resuming the continuation again.
                continuation.resume(result)
            }
        }
        continuation.invokeOnCancellation {
            RaldeVanTaskCoordinator.cancel(session)
        }
    }

    /**
     * Only entries whose storeId matches are replaced. If the list was swapped by a reload and no
     * longer contains the id, nothing is republished.
     */
    private fun applySourcePreview(bookSourceId: String, preview: RaldeVanSourcePreview) {
        val current = sourceStates.value ?: return
        var changed = false
        val updated = current.map { item ->
            if (item.storeId != bookSourceId) return@map item
            changed = true
            item.applyPreview(preview)
        }
        if (!changed) return
        sourceStates.value = updated
        updatePrimaryPreview(updated)
    }

    /**
     * Mirrors applySourcePreview. A failed preview is passed through resolveBaseUrl, then the
     * header is offered a description again.
     */
    private fun clearSourcePreview(bookSourceId: String) {
        val current = sourceStates.value ?: return
        var changed = false
        val updated = current.map { item ->
            if (item.storeId != bookSourceId) return@map item
            changed = true
            item.resolveBaseUrl()
        }
        if (!changed) return
        sourceStates.value = updated
        updatePrimaryPreview(updated)
    }

    private fun updatePrimaryPreview(sources: List<WebBookSourceUiState>) {
        val state = uiState.value ?: return
        // Once the header shows an introduction, later previews never replace it.
        if (state.showIntroduction) return
        // Only the leading run of ready entries is considered. For [ready with blank description,
        // still loading, ready with "X"], takeWhile keeps just the first entry, so nothing is
        // chosen. Once the second entry is ready with "Y", "Y" wins over "X".
        val description = sources.takeWhile { it.previewReady }.firstOrNull { it.rawDescription.isNotBlank() }?.rawDescription ?: return
        uiState.value = state.copy(
            showIntroduction = true,
            introduction = TextSpec.FromString(description),
        )
    }

    /**
     * Cancelling the job stops the awaiting coroutines, and cancelSession also stops coordinator
     * tasks still running under this view model's session id.
     */
    private fun stopPreviews() {
        sourcePreviewJob?.cancel()
        sourcePreviewJob = null
        RaldeVanTaskCoordinator.cancelSession(previewSessionId)
    }

    /**
     * The arguments are positional, so this order must match RaldeVanTaskParseRules' constructor.
     */
    private fun WebBookParseRules.toParseRuleSet(): RaldeVanTaskParseRules = RaldeVanTaskParseRules(
        contentRootSelectors,
        chapterTitleSelectors,
        tocContainerSelectors,
        tocItemSelectors,
        scriptContentRoots,
    )

    private companion object
}
