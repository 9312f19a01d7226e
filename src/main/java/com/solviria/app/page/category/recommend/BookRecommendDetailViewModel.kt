/*
 * Drives a recommended-book detail screen. It publishes a preset book, tracks whether that book is
 * already in the local library, and handles the add and read buttons. Callers set bookInfo and
 * then call initBookListDataFlow, which derives the starting add state from a repository lookup.
 * Each click handler disables the shared buttonEnabled flag and checks both AddState LiveData
 * values to refuse overlapping work. It then calls addToShelf if needed, pushes the result to both
 * LiveData and re-enables the button. Reading opens the reader only after the repository maps the
 * source id to a non-empty local book id.
 */
package com.solviria.app.page.category.recommend

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsManager
import app.analytics.openbook.OpenBookEventLogger
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.repository.book.IBookRepository
import app.log.ReaderLogger
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState
import app.ui.state.HomeRecommendBookUiState
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
class BookRecommendDetailViewModel(appContext: Context, bookRepository: IBookRepository, readerModuleAccessor: ReaderLauncher) : BaseViewModel() {
    /**
     * Must be set before initBookListDataFlow or either click handler. While it is null, init
     * publishes nothing, addToShelf returns the current state unchanged, and navigation does
     * nothing.
     */
    var bookInfo: RecommendBookInfo? = null

    private val context: Context = appContext
    private val bookRepository: IBookRepository = bookRepository
    private val readerModuleAccessor: ReaderLauncher = readerModuleAccessor

    private val _bookListLiveData = MutableLiveData<HomeRecommendBookUiState>()
    val bookListLiveData: LiveData<HomeRecommendBookUiState> = _bookListLiveData
    private val _addToShelfLiveData = MutableLiveData<BookDetailUiState.AddState>()
    val addToShelfLiveData: LiveData<BookDetailUiState.AddState> = _addToShelfLiveData

    private val _startReadLiveData = MutableLiveData<BookDetailUiState.AddState>()
    val startReadLiveData: LiveData<BookDetailUiState.AddState> = _startReadLiveData
    /**
     * Shared by both buttons. It is false while a click coroutine runs, and every return path of
     * both click handlers sets it back to true.
     */
    val buttonEnabled = MutableLiveData<Boolean>(true)

    /**
     * The page-view event is logged on every resume, not once per screen.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsManager.getTypedService(OpenBookEventLogger::class.java).showPage()
    }

    fun initBookListDataFlow() {
        viewModelScope.launch {
            // The book is published only when bookInfo is set. refreshAddState still runs
            // afterwards and itself does nothing when bookInfo is null.
            bookInfo?.run {
                _bookListLiveData.value = HomeRecommendBookUiState(recommendBook = this)
            }
            refreshAddState()
        }
    }

    /**
     * Any Success result maps to ADDED_CONVERT_SUCCESS and any other result maps to ADD_FAILED.
     * The isBookConvertSuccess check below only logs and never changes the returned state.
     */
    private suspend fun addToShelf(): BookDetailUiState.AddState {
        var state: BookDetailUiState.AddState = _addToShelfLiveData.value ?: BookDetailUiState.AddState.IDLE
        val curBookInfo = bookInfo ?: return state
        val result = bookRepository.addClassicLibraryBookToBookshelf(curBookInfo)
        ReaderLogger.debug(tag, "addToShelf: result=$result")
        if (result is Result.Success<*>) {
            state = BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS
            // The cast assumes the Success payload is a Book.
            val book = (result as Result.Success<Book>).data
            ReaderLogger.debug(tag, "addToShelf: bookStatus=${book.bookStatus}")
            if (book.isBookConvertSuccess()) {
                ReaderLogger.debug(tag, "addToShelf: added success and convert success")
            }
        }else {
            state = BookDetailUiState.AddState.ADD_FAILED
        }
        return state
    }

    private fun setButtonEnabled(enable: Boolean) {
        buttonEnabled.value = enable
    }

    private fun navigateToReaderOrBookLoadingPage() {
        bookInfo?.run {
            val curBookInfo = this
            // The recommended bookId is a source id, so it is resolved to the local book, and the
            // reader is launched with that book's own id.
            val readerBookId = bookRepository.getBookBySourcePdbId(curBookInfo.bookId)?.bookId
            ReaderLogger.debug(tag, "navigateToReaderOrBookLoadingPage: bookId=$readerBookId")
            // A null or empty id silently skips the launch, and no state is changed.
            if (!readerBookId.isNullOrEmpty()) {
                readerModuleAccessor.launchFromViewModel(
                    viewModel = this@BookRecommendDetailViewModel,
                    ReaderLauncher.ReaderLaunchParam(
                        bookId = readerBookId
                    )
                )
            }
        }
    }

    private fun refreshAddState() {
        bookInfo?.run {
            // Any local book for the source id counts as added. Both LiveData receive the same
            // value so the two buttons start in step.
            val refreshState = if (bookRepository.getBookBySourcePdbId(bookId).let { it != null }) {
                BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS
            } else {
                BookDetailUiState.AddState.IDLE
            }
            _addToShelfLiveData.value = refreshState
            _startReadLiveData.value = refreshState
        }
    }

    private fun updateAddToBookShelfState(state: BookDetailUiState.AddState) {
        ReaderLogger.debug(tag, "updateAddToBookShelfState: state=$state")
        _addToShelfLiveData.value = state
    }

    private fun updateStartReadState(state: BookDetailUiState.AddState) {
        ReaderLogger.debug(tag, "updateStartReadState: state=$state")
        _startReadLiveData.value = state
    }

    fun clickAddToMyLibrary() {
        // The event is logged before the guard, so rejected clicks are counted too. The title is
        // sent as an empty string when bookInfo is null.
        AnalyticsManager.getTypedService(OpenBookEventLogger::class.java).clickAdd(bookInfo?.title ?: "")
        viewModelScope.launch {
            setButtonEnabled(false)
            val addToMyLibState = _addToShelfLiveData.value
            val startReadState = _startReadLiveData.value
            // For example, while a read click is still adding (start-read state
            // ADDING_TO_BOOKSHELF), an add click returns here without changing any state.
            if (addToMyLibState == BookDetailUiState.AddState.ADDING_TO_BOOKSHELF || addToMyLibState == BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS || startReadState == BookDetailUiState.AddState.ADDING_TO_BOOKSHELF) {
                ReaderLogger.debug(tag, "clickAddToMyLibrary: state error=$addToMyLibState")
                setButtonEnabled(true)
                return@launch
            }
            // Only the add button shows the in-progress state. The result of the add is then
            // copied to both LiveData.
            updateAddToBookShelfState(BookDetailUiState.AddState.ADDING_TO_BOOKSHELF)
            val state = addToShelf()
            updateAddToBookShelfState(state)
            updateStartReadState(state)
            setButtonEnabled(true)
        }
    }

    fun clickStartReading() {
        AnalyticsManager.getTypedService(OpenBookEventLogger::class.java).clickRead(bookInfo?.title ?: "")
        viewModelScope.launch {
            setButtonEnabled(false)
            val addToMyLibState = _addToShelfLiveData.value
            val startReadState = _startReadLiveData.value
            // Unlike the add guard, ADDED_CONVERT_SUCCESS does not block here, because reading an
            // added book is the expected path.
            if (addToMyLibState == BookDetailUiState.AddState.ADDING_TO_BOOKSHELF || startReadState == BookDetailUiState.AddState.ADDING_TO_BOOKSHELF) {
                ReaderLogger.debug(tag, "clickStartReading: state error=$addToMyLibState")
                setButtonEnabled(true)
                return@launch
            }

            // The repository is checked first, so a book added elsewhere opens directly and both
            // states are corrected to added.
            val book = bookInfo?.run { bookRepository.getBookBySourcePdbId(this.bookId) }
            if (book != null) {
                ReaderLogger.debug(tag, "clickStartReading: book already exists, bookId=${book.bookId}")
                updateAddToBookShelfState(BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS)
                updateStartReadState(BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS)
                navigateToReaderOrBookLoadingPage()//start reader page directly
                setButtonEnabled(true)
                return@launch
            }

            // This is reached only when the lookup found no local book. Navigation repeats the
            // lookup, so it launches only if the book resolves by then.
            if (addToMyLibState == BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS) {
                navigateToReaderOrBookLoadingPage()
                setButtonEnabled(true)
            } else {
                // Marking the read button as adding makes both guards reject further clicks. A
                // failed add leaves both states at ADD_FAILED and skips navigation.
                updateStartReadState(BookDetailUiState.AddState.ADDING_TO_BOOKSHELF)
                val state = addToShelf()
                updateAddToBookShelfState(state)
                updateStartReadState(state)
                if (state == BookDetailUiState.AddState.ADDED_CONVERT_SUCCESS) {
                    navigateToReaderOrBookLoadingPage()
                }
                setButtonEnabled(true)
            }
        }
    }

    /**
     * Delegates to the base class, and no state held here is reset.
     */
    fun reload() {
        postRecreateActivity()
    }

    companion object
}
