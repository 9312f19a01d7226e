/*
 * Loads a book for the loading screen by collecting the repository's book-update flow, keeping
 * only updates for the requested id, and then asking the repository to download that book. A
 * Completed update with a valid local path waits until at least one second has passed since this
 * view model was created, then publishes the book once on bookState and calls
 * postRecreateActivity. Completed without a valid path, and Failed, show a toast and call
 * postRecreateActivity without publishing. loadJob holds the single collecting coroutine:
 * loadPageData restarts it and cancelLoading stops it.
 */
package com.solviria.app.page.book.loading

import analytics.AnalyticsManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.livedata.Event
import app.log.ReaderLogger
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.extensions.isValidPath
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BookLoadingViewModel(private val bookRepository: IBookRepository, private val readerModuleAccessor: ReaderLauncher): BaseViewModel() {
    private val TAG: String get() = tag


    companion object

    private var loadJob: Job? = null
    /**
     * Set at construction, so the one-second minimum is counted from when the view model is
     * created, not from when loadPageData is called.
     */
    private val startTime = System.currentTimeMillis()
    private val mutableBookState = MutableLiveData<Event<Book?>>()
    val bookState: LiveData<Event<Book?>> = mutableBookState

    fun loadPageData(bookId: String){
        ReaderLogger.info(TAG, "loadPageData: bookId=${bookId}")
        // Cancelling the earlier collector stops it from publishing for a previously requested id.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            bookRepository.getUpdateBookFlow()
                .collect { book->
                    if(book.bookId != bookId ) return@collect
                    val downloadState = book.downloadState
                    val localFilePath = book.localFilePath
                    ReaderLogger.debug(TAG, "loadPageData: downloadState=${downloadState}, localFilePath=${localFilePath}")
                    // Any state other than Completed or Failed is ignored, and collection keeps
                    // waiting for later updates.
                    when(downloadState){
                        DownloadState.Completed->{
                           if(!localFilePath.isValidPath()){
                               ReaderLogger.debug(TAG, "loadPageData: download completed but local file not exists")
                               showToastResource(R.string.common_error_no_file_to_open)
                               postRecreateActivity()
                           }else{
                               ReaderLogger.debug(TAG, "loadPageData: download completed and local file exists")
                               // 确保显示加载界面至少1秒
                               val elapsedTime = System.currentTimeMillis() - startTime
                               // Example: if 300 ms have elapsed, remainingTime is 700 and the
                               // coroutine waits 700 ms. If 1500 ms have elapsed, the value is
                               // negative and there is no wait.
                               val remainingTime = 1000 - elapsedTime
                               if (remainingTime > 0) {
                                   delay(remainingTime)
                               }
                               ReaderLogger.debug(TAG, "loadPageData: localFilePath=${localFilePath}")
                               // The Event wrapper lets the activity take this book only once.
                               mutableBookState.value = Event(book)
                               postRecreateActivity()
                           }
                        }
                        DownloadState.Failed -> {
                            ReaderLogger.debug(TAG, "loadPageData: download failed status=$downloadState")
                            showToastResource(R.string.common_error_no_file_to_open)
                            postRecreateActivity()
                        }

                        else -> {
                            // do nothing
                        }
                    }
                }
        }
        bookRepository.downloadBook(bookId)

    }

    /**
     * postRecreateActivity runs before the collector is cancelled, and the cancel click is then
     * tracked.
     */
    fun cancelLoading(){
        postRecreateActivity()

        loadJob?.cancel()
        AnalyticsManager.getTypedService(ReaderEventTracker::class.java).trackCancelOpenBook()
    }
}
