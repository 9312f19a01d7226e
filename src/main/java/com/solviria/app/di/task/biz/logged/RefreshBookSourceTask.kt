/*
 * Starts a refresh of book-source info from the search repository each time refresh() is called.
 */
package com.solviria.app.di.task.biz.logged

import app.log.ReaderLogger
import com.solviria.app.data.repository.search.ISearchBooksRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RefreshBookSourceTask(
    private val applicationScope: CoroutineScope,
    private val searchBooksRepository: ISearchBooksRepository
) {
    companion object

    fun refresh() {
        ReaderLogger.debug("RefreshBookSourceTask", "refresh")
        // Launched on the application scope, so the refresh outlives the caller and refresh()
        // returns before the refresh finishes; failures go to that scope's handling.
        applicationScope.launch {
            searchBooksRepository.refreshBookSourceInfo()
        }
    }
}
