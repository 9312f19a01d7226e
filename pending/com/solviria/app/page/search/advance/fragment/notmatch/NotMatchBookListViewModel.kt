package com.solviria.app.page.search.advance.fragment.notmatch

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.fragment.nav.FragmentAnimations
import app.search.ui.SearchBookItemUiState as CardViewModel
import card.createCardViewModel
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

    /**
     * Collection starts once in init and runs in viewModelScope, so results keep flowing until the
     * view model is cleared, across view recreation.
     */
    init {
        viewModelScope.launch {
            // A null flow means nothing is collected and uiStates stays without a value.
            searchBooksRepository.getSearchBookResultFlow(advanceSearchViewModel.advanceSearchKey)
                ?.collect { searchBookResult ->
            _uiStates.value = searchBookResult.searchBookInfoList.map { info ->
                info.createCardViewModel(appContext) {
                    ReaderLogger.debug(tag, "collect: click advance searchBookItemUiState")
                    navigateToBookDetail(it)
                }
            }
                }
        }
    }

    private fun navigateToBookDetail(uiState: CardViewModel){
        ReaderLogger.debug(tag, "navigateToBookDetail")
        // Open Library books open their own detail page; every other source goes to the
        // third-party page.
        if(uiState.isOpenLibrary){
            navigateToOpenLibraryBookDetail(uiState)
        }else{
            navigateToThirdPartyBookDetail(uiState)
        }
    }

    private fun navigateToOpenLibraryBookDetail(uiState: CardViewModel){
        ReaderLogger.debug(tag, "navigateToOpenLibraryBookDetail")
        // Both detail routes pass the shared search key and isAdvanceSearch so the detail page
        // knows it was opened from advance search.
        postFragmentNavigation(
            NavCommand.ToFragment(
                BookDetailFragment.createRoute(
                    BookDetailFragment.Params(
                        bookUuid = uiState.nativeUuid,
                        searchKey = getAdvanceSearchViewModel().advanceSearchKey,
                        contentPageSource = uiState.s3Id,
                        bookSource = uiState.bookSource,
                        isAdvanceSearch = true
                    )
                ),
                addToBackStack = true,
                animations = FragmentAnimations.slideInFromBottom
            )
        )
    }

    private fun navigateToThirdPartyBookDetail(uiState: CardViewModel){
        ReaderLogger.debug(tag, "navigateToThirdPartyBookDetail")
        postFragmentNavigation(
            NavCommand.ToFragment(
                ThirdPartyBookDetailFragment.createRoute(
                    ThirdPartyBookDetailFragment.Params(
                        nativeBookUuid = uiState.nativeUuid,
                        advanceSearchKey = getAdvanceSearchViewModel().advanceSearchKey,
                        url = uiState.webUrl,
                        title = uiState.title.resolve(appContext).toString(),
                        author = uiState.author.resolve(appContext).toString(),
                        coverUrl = uiState.cover.image.url,
                        bookSource = BookSource.ThirdPartySource(
                            sourceId = uiState.bookSource,
                            label = uiState.sourceLabel.resolve(appContext).toString()
                        ),
                        isAdvanceSearch = true
                    )
                ),
                addToBackStack = true,
                animations = FragmentAnimations.slideInFromBottom
            )
        )
    }

    fun onClickCloseBtn() {
        ReaderLogger.debug(tag, "onClickCloseBtn")
        postFragmentNavigation(NavCommand.Back)
    }
}
