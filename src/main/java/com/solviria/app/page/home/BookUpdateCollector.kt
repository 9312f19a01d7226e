/*
 * Applies one changed book to the displayed list. collator maps a book id to a list position. The
 * entry at that position is replaced in place with a fresh state from loadingVisible, and the same
 * state goes to updateItem under the "allBookList" key.
 */
package com.solviria.app.page.home

import android.util.Log
import app.log.ReaderLogger
import com.solviria.app.data.model.domain.book.Book
import kotlinx.coroutines.flow.FlowCollector

class BookUpdateCollector(private val viewModel: HomeViewModel) : FlowCollector<Book> {
    override suspend fun emit(value: Book) {
        updateBook(value)
    }

    private fun updateBook(book: Book) {
        ReaderLogger.debug(viewModel.logTag, "updateBookFlow book=$book")
        val id = book.bookId
        // An unknown id, a null dialog state or a null list leaves everything untouched.
        viewModel.collator[id]?.let { position ->
            val uiState = viewModel.dialogState.value
            uiState?.list?.let { list ->
                try {
                    // The id at the position is checked again, so a stale collator entry cannot
                    // overwrite a different book.
                    if (list[position].bookId == id) {
                        val state = viewModel.loadingVisible(book, viewModel.displayMode)
                        list[position] = state
                        viewModel.updateItem(
                            "allBookList",
                            state
                        )
                    }
                } catch (e: Exception) {
                    // An out-of-range position or any other exception is logged here instead of
                    // propagating to the collecting flow.
                    ReaderLogger.error(viewModel.logTag, "updateBookFlow e=${Log.getStackTraceString(e)}")
                }
            }
        }
    }
}
