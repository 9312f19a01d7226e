/*
 * Loads the books that have notes through the use case's flow and maps each successful result into
 * BookItemViewModel rows that share one click handler. The rows are published as LiveData.
 * Construction starts a load from both local and remote sources. Every later resume reloads from
 * remote only, and the first resume is skipped because it directly follows the initial load.
 * Clicking a book with zero notes shows a toast; otherwise it posts an event for the activity.
 */
package com.solviria.app.page.note

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.data.usecase.NoteUserCase
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import app.livedata.Event
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.ui.note.BookItemViewModel
import app.ui.note.toBookItemViewModel

/**
 * 阅读笔记主页面ViewModel
 */
class ReadNoteViewModel(
    private val noteRepository: INoteRepository,
    private val noteUserCase: NoteUserCase,
    private val readerModuleAccessor: ReaderLauncher,
) : BaseViewModel() {
    private val TAG: String get() = tag


    private val bookWithNotesData = MutableLiveData<List<BookItemViewModel>>()
    val bookWithNotes: LiveData<List<BookItemViewModel>> = bookWithNotesData

    private val noteItemClickState = MutableLiveData<Event<BookItemViewModel>>()
    val noteItemClick: LiveData<Event<BookItemViewModel>> = noteItemClickState

    /**
     * Set to true right after the initial load so that the first onResume does not repeat that
     * load.
     */
    private var firstResume: Boolean = false
    /**
     * Holds the one active collection so a new load can cancel it.
     */
    private var loadJob: Job? = null

    init {
        initPageData()
        firstResume = true
    }

    private fun initPageData(){
        ReaderLogger.debug(TAG, "initPageData")
        loadBookWithNotes(true, true)
    }


    private fun loadBookWithNotes(fetchLocal: Boolean, fetchRemote: Boolean) {
        ReaderLogger.debug(TAG, "loadBookWithNotes: fetchLocal=$fetchLocal, fetchRemote=$fetchRemote")
        // Cancelling the previous collection keeps an older, slower flow from overwriting newer
        // results.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            noteUserCase.getBookWithNotes(fetchLocal = fetchLocal, fetchRemote = fetchRemote)
                .collect { result ->
                    if (result is Result.Success) {
                        bookWithNotesData.value = result.data.map { bookWithNote ->
                            bookWithNote.toBookItemViewModel(
                                onItemClick = onItemClick
                            )
                        }
                    }
                }
        }
    }

    /**
     * Shared by every row. For example, totalCount 0 shows the str_book_not_synced toast, while
     * totalCount 3 posts an Event wrapping the item.
     */
    private val onItemClick : (BookItemViewModel) -> Unit = { item ->
        val bookId = item.bookId
        val count = item.totalCount
        ReaderLogger.debug(TAG, "onItemClickAction: totalCount=${count}, bookId=$bookId")
        AnalyticsUtil.trackClick("rdify_ainvest_readingNotesList_bookList_bookCard")
        if (count == 0) {
            showToastResource(com.solviria.app.resource.R.string.str_book_not_synced)
        } else {
            noteItemClickState.value = Event(item)
        }
    }


    /**
     * On the first resume after creation, this only clears the flag. On every later resume it
     * calls loadBookWithNotes(false, true), which refreshes from remote without a local fetch.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsUtil.trackShow("rdify_ainvest_readingNotesList")
        if (firstResume) {
            firstResume = false
        } else {
            loadBookWithNotes(false, true)
        }
    }
}
