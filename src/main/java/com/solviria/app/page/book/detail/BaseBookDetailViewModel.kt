/*
 * Holds the state behind a book detail page's editions dialog: the current params, a one-shot open
 * or close signal and the list of other editions from the same search. loadPageData stores params
 * and collects the repository's result flow for their SearchKey, publishing every result except
 * the current book as card states. A card click first posts a close event, then either reloads
 * this page with new params or navigates to the other kind of detail page. Subclasses decide
 * whether leaving is allowed, how params are rebuilt and whether the current page shows an open
 * library book.
 */
package com.solviria.app.page.book.detail

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsManager
import app.image.source.ImageResource
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.search.ui.toSearchBookItem
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.resource.R
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import app.navigation.NavCommand
import tracking.BookEventTracker

abstract class BaseBookDetailViewModel<P : BaseBookDetailParam>(
    protected val appContext: Context,
    protected val searchBooksRepository: ISearchBooksRepository
) : BaseViewModel() {

    /**
     * Keeps the running collection so the next loadPageData call can cancel it before starting a
     * new one.
     */
    private var loadJob: Job? = null
    /**
     * Set only in loadPageData; while it is null, card clicks log an error and do nothing.
     */
    protected var params: P? = null
        private set

    /**
     * Wrapped in Event; true asks the fragment to open the dialog, false to close it.
     */
    private val moreEditionLoadingMutable = MutableLiveData<Event<Boolean>>()
    val moreEditionLoading: LiveData<Event<Boolean>> = moreEditionLoadingMutable

    private val searchResultsMutable = MutableLiveData<List<CardViewModel>>()
    val searchResults: LiveData<List<CardViewModel>> = searchResultsMutable

    protected abstract fun isLeavingAllowed(): Boolean

    protected abstract fun createParamsFor(oldParams: P, uiState: CardViewModel): P

    protected abstract fun isCurrentOpenLibraryBook(): Boolean

    fun onMoreEditionsClick() {
        ReaderLogger.debug(tag, "clickMoreEditionsBtn")
        // Only opens the dialog; the rows shown are whatever searchResults last held.
        moreEditionLoadingMutable.value = Event(true)
        AnalyticsManager.getTypedService(BookEventTracker::class.java).trackMoreEditions()
    }

    open fun loadPageData(params: P) {
        ReaderLogger.debug(tag, "loadPageData: params=$params")
        this.params = params

        // 取消上一次的加载任务
        loadJob?.cancel()
        // Cancelling first leaves a single collection running, the one for the newest params.
        loadJob = viewModelScope.launch {
            // A null flow ends the job without touching searchResults, so the previous list stays
            // published.
            val bookFlow = searchBooksRepository.getSearchBookResultFlow(params.searchKey) ?: return@launch
            bookFlow.collect { searchBookResult ->
                // The flow starts at null before the first result arrives.
                if (searchBookResult == null) return@collect
                // Uses the params passed to this call, not the property, so the filter matches the
                // book this job was started for.
                val currentNativeUuid = params.nativeUUID
                // Drops the result whose nativeUUID equals the current book's: results A, B and C
                // while showing B publish only A and C; each kept card's click closes the dialog
                // before running onSearchBookItemClick.
                val cardViewModels =
                    searchBookResult.searchBookInfoList.mapNotNull { searchBookInfo ->
                        if (currentNativeUuid == searchBookInfo.nativeUUID) {
                            null
                        } else {
                            searchBookInfo.toSearchBookItem(
                                context = appContext,
                                onItemClickAction = { card ->
                                    moreEditionLoadingMutable.value = Event(false)
                                    onSearchBookItemClick(card)
                                }
                            )
                        }
                    }
                // Each non-null emission replaces the whole list.
                searchResultsMutable.value = cardViewModels
            }
        }
    }

    protected fun onSearchBookItemClick(uiState: CardViewModel) {
        // A card with no detail URL counts as an open library book.
        val clickItemOpenLibraryBook = uiState.hasNoDetailUrl
        val isCurrentOpenLibraryBook = isCurrentOpenLibraryBook()
        ReaderLogger.debug(
            tag,
            "onClickSearchBookItem: clickItemOpenLibraryBook=$clickItemOpenLibraryBook, isCurrentOpenLibraryBook=$isCurrentOpenLibraryBook"
        )

        val oldParams = params
        if (oldParams == null) {
            ReaderLogger.error(tag, "onClickSearchBookItem: oldParams is null")
            return
        }

        // When leaving is not allowed, both reload and navigation are skipped and a toast is
        // shown.
        if (!isLeavingAllowed()) {
            ReaderLogger.warn(tag, "onClickSearchBookItem: can't leave current book detail")
            showToastResource(R.string.str_leaving_now_will_cancel_the_download)
            return
        }

        // Same kind reloads in place: an open library page (true) and a card without detail URL
        // (true) run createParamsFor and loadPageData, while a third-party page (false) given such
        // a card navigates to the open library detail.
        if (clickItemOpenLibraryBook == isCurrentOpenLibraryBook) {
            ReaderLogger.debug(tag, "onClickSearchBookItem: reload page data")
            loadPageData(createParamsFor(oldParams, uiState))
        } else {
            ReaderLogger.debug(tag, "onClickSearchBookItem: switch book detail page")
            if (clickItemOpenLibraryBook) navigateToOpenLibraryDetail(uiState)
            else navigateToThirdPartyDetail(uiState)
        }
    }

    private fun navigateToOpenLibraryDetail(uiState: CardViewModel) {
        ReaderLogger.debug(tag, "navigateToOpenLibraryBookDetail")
        // Reuses the current SearchKey so the new page lists the same search; with no params it
        // logs and returns.
        val searchKey = params?.searchKey
        if (searchKey == null) {
            ReaderLogger.error(tag, "navigateToOpenLibraryBookDetail: searchKey is null")
            return
        }
        // showMoreEditions is true so the opened page offers the editions dialog too.
        postFragmentNavigation(
            NavCommand.ToFragment(
                BookDetailFragment.createFragmentRoute(
                    BookDetailFragment.Params(
                        nativeUUID = uiState.nativeUUID,
                        searchKey = searchKey,
                        s3Id = uiState.s3Id,
                        bookSource = BookSource.OpenLibrarySource.sourceName,
                        showMoreEditions = true
                    )
                ),
                false,
                null
            )
        )
    }

    private fun navigateToThirdPartyDetail(uiState: CardViewModel) {
        ReaderLogger.debug(tag, "navigateToThirdPartyBookDetail")
        val searchKey = params?.searchKey
        if (searchKey == null) {
            ReaderLogger.error(tag, "navigateToThirdPartyBookDetail: searchKey is null")
            return
        }

        // Title, author and source name are resolved to plain strings with appContext, and the
        // cover keeps a path only for a DrawablePath image, any other image yielding an empty
        // string.
        postFragmentNavigation(
            NavCommand.ToFragment(
                ThirdPartyBookDetailFragment.createRoute(
                    ThirdPartyBookDetailFragment.Params(
                        nativeUUID = uiState.nativeUUID,
                        searchKey = searchKey,
                        webUrl = uiState.thirdPartyBookDetailUrl,
                        title = uiState.title.resolve(appContext).toString(),
                        author = uiState.author.resolve(appContext).toString(),
                        cover = (uiState.cover.imageRes as? ImageResource.DrawablePath)?.path.orEmpty(),
                        thirdPartySource = BookSource.ThirdPartySource(
                            sourceId = uiState.bookSourceId,
                            sourceName = uiState.bookSource.resolve(appContext).toString()
                        ),
                        showMoreEditions = true
                    )
                ),
                false,
                null
            )
        )
    }
}
