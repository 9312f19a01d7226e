/*
 * Loads the results for the shared advance search key and turns them into row states whose click
 * opens a book detail screen. On construction it collects the repository flow for that key in
 * viewModelScope, skips null values and posts each mapped list to uiStates. A click goes through
 * navigateToBookDetail, which picks the Open Library detail when the row has no detail url and the
 * third-party detail otherwise. Both push a fragment onto the back stack with a
 * slide-in-from-bottom animation, and onClickCloseBtn posts a back command.
 */
package com.solviria.app.page.search.advance.fragment.notmatch

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.fragment.nav.FragmentAnimations
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.image.source.ImageResource
import app.search.ui.toSearchBookItem
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.search.advance.AdvanceSearchViewModel
import com.solviria.app.page.search.advance.fragment.BaseAdvanceSearchViewModel
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.navigation.NavCommand

class NotMatchBookListViewModel(
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository,
    advanceSearchViewModel: AdvanceSearchViewModel
) : BaseAdvanceSearchViewModel(advanceSearchViewModel) {

    private val _uiStates: MutableLiveData<List<CardViewModel>> = MutableLiveData()
    val uiStates: LiveData<List<CardViewModel>> = _uiStates

    init {
        viewModelScope.launch {
            // If the repository returns null instead of a flow, the safe call skips collection and
            // uiStates never receives a value. Collection ends when viewModelScope is cancelled.
            searchBooksRepository.getSearchBookResultFlow(advanceSearchViewModel.advanceSearchKey)
                ?.collect { searchBookResult ->
            // The flow starts at null before the first result arrives.
            if (searchBookResult == null) return@collect
            // Each emission replaces the whole list. Setting value directly relies on
            // viewModelScope running on the main thread, which setValue requires.
            _uiStates.value = searchBookResult.searchBookInfoList.map { info ->
                info.toSearchBookItem(appContext) {
                    ReaderLogger.debug(tag, "collect: click advance searchBookItemUiState")
                    // The click lambda captures this view model, so every row click is routed back
                    // into it.
                    navigateToBookDetail(it)
                }
            }
                }
        }
    }

    private fun navigateToBookDetail(uiState: CardViewModel){
        ReaderLogger.debug(tag, "navigateToBookDetail")
        // For example, a row with hasNoDetailUrl true opens the Open Library detail, while a row
        // with it false passes its thirdPartyBookDetailUrl as webUrl.
        if(uiState.hasNoDetailUrl){
            navigateToOpenLibraryBookDetail(uiState)
        }else{
            navigateToThirdPartyBookDetail(uiState)
        }
    }

    private fun navigateToOpenLibraryBookDetail(uiState: CardViewModel){
        ReaderLogger.debug(tag, "navigateToOpenLibraryBookDetail")
        // searchKey is read from the shared model when the row is clicked, so it reflects the key
        // held at that moment.
        postFragmentNavigation(
            NavCommand.ToFragment(
                BookDetailFragment.createFragmentRoute(
                    BookDetailFragment.Params(
                        nativeUUID = uiState.nativeUUID,
                        searchKey = getAdvanceSearchViewModel().advanceSearchKey,
                        s3Id = uiState.s3Id,
                        bookSource = BookSource.OpenLibrarySource.sourceName,
                        showMoreEditions = true
                    )
                ),
                addToBackStack = true,
                animations = FragmentAnimations.slideInFromBottom
            )
        )
    }

    private fun navigateToThirdPartyBookDetail(uiState: CardViewModel){
        ReaderLogger.debug(tag, "navigateToThirdPartyBookDetail")
        // Title, author and source name are resolved to plain strings with the app context. The
        // cover is a path only when the image is a DrawablePath, and an empty string otherwise.
        postFragmentNavigation(
            NavCommand.ToFragment(
                ThirdPartyBookDetailFragment.createRoute(
                    ThirdPartyBookDetailFragment.Params(
                        nativeUUID = uiState.nativeUUID,
                        searchKey = getAdvanceSearchViewModel().advanceSearchKey,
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
                addToBackStack = true,
                animations = FragmentAnimations.slideInFromBottom
            )
        )
    }

    fun onClickCloseBtn() {
        ReaderLogger.debug(tag, "onClickCloseBtn")
        // Navigation is posted as a Back command rather than performed here.
        postFragmentNavigation(NavCommand.Back)
    }
}
