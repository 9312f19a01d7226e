/*
 * Polls the remote book list while any book is marked as needing sync. updateNeedSyncBookMap
 * drives it: a non-empty map starts one polling coroutine on the handler's own scope, and an empty
 * map cancels it. Each poll and each manual request goes through syncBookList, which fetches books
 * from BookApi, maps them and emits the list on syncBookListFlow.
 */
package com.solviria.app.data.repository.book.handler.sync

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.data.datasource.remote.book.api.BookApi
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.repository.book.IBookRepositoryDelegate
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asSharedFlow

class BookSyncHandler(
    private val applicationScope: CoroutineScope,
    private val bookApiDataSource: BookApi,
    private val delegate: IBookRepositoryDelegate,
) : IBookSyncHandler {
    // Sync management
    private var syncJob: Job? = null

    /**
     * True only while syncBookList is fetching; a call that finds it set returns at once instead
     * of fetching again.
     */
    private var syncingBookList = false

    /**
     * Kept apart from applicationScope so stopBookSync cancels only the polling job; SupervisorJob
     * stops a failed child from cancelling this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _syncBookListFlow = createSharedFlow<List<Book>>()

    override val syncBookListFlow: Flow<List<Book>> = _syncBookListFlow.asSharedFlow()

    // For checking if need sync book
    private var updateNeedSyncBookIdMap: Map<String, String> = emptyMap()

    private fun needSyncBook(): Boolean {
        val needSyncBook = updateNeedSyncBookIdMap.isNotEmpty()
        ReaderLogger.debug(TAG, "needSyncBook: needSync=$needSyncBook")
        return needSyncBook
    }

    private fun startBookSync() {
        ReaderLogger.debug(TAG, "startBookSync")

        // Repeated non-empty updates while a job runs reuse that job rather than starting a second
        // poller.
        if (syncJob?.isActive == true) return

        syncJob = scope.launch {
            while (isActive) {
                // Rechecked every round, so the loop also ends by itself once the map becomes
                // empty.
                if (!needSyncBook()) {
                    ReaderLogger.warn(TAG, "startBookSync: no need to sync book")
                    break
                }

                syncBookList()
                // The wait starts after the fetch ends: a fetch taking 1 s with SYNC_INTERVAL 3000
                // gives about 4 s between fetch starts.
                delay(SYNC_INTERVAL)
            }
        }
    }

    private fun stopBookSync() {
        ReaderLogger.debug(TAG, "stopBookSync")

        syncJob?.cancel()
        syncJob = null
    }

    private suspend fun syncBookList() {
        ReaderLogger.info(TAG, "syncBookList")

        if (syncingBookList) {
            ReaderLogger.warn(TAG, "syncBookList: is syncing book list")
            return
        }

        syncingBookList = true

        try {
            val result = bookApiDataSource.getBooks()

            when (result) {
                is Result.Success -> {
                    ReaderLogger.info(TAG, "syncBookList: getBookList success")
                    // Every remote item becomes a NORMAL book with an unknown source; tryEmit does
                    // not suspend, so the poll never waits on collectors.
                    _syncBookListFlow.tryEmit(result.data.map { it.toBook(BookType.NORMAL, bookSource = BookSource.UnknownSource) })
                }

                else -> {
                    ReaderLogger.error(TAG, "syncBookList: getBookList failed: result=$result")
                }
            }
        } finally {
            // Cleared on return, throw or cancellation, so later syncs can run.
            syncingBookList = false
        }
    }

    override fun manualSyncBookList() {
        ReaderLogger.debug(TAG, "manualSyncBookList")

        if (syncJob?.isActive == true) {
            // If automatic sync is active, no need to manually sync
            return
        }

        // Runs on applicationScope, so stopBookSync does not cancel a manual fetch.
        applicationScope.launch {
            syncBookList()
        }
    }

    override fun updateNeedSyncBookMap(bookMap: Map<String, Book>) {
        // Only emptiness decides polling; the stored titles serve the log line.
        updateNeedSyncBookIdMap = bookMap.mapValues { it.value.title }

        ReaderLogger.debug(TAG, "updateNeedSyncBookIdMap: updateNeedSyncBookIdMap=$updateNeedSyncBookIdMap")

        when (needSyncBook()) {
            true -> {
                startBookSync()
            }

            false -> {
                stopBookSync()
            }
        }
    }

    companion object {
        private const val TAG = "BookSyncHandler"

        private const val SYNC_INTERVAL = 3000L // Auto sync every 3 seconds
    }
}
