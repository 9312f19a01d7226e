/*
 * Turns the book list into row UI states and an id-to-position map, then publishes both on Main
 * when the list changed.
 */
package com.solviria.app.page.home

import app.log.ReaderLogger
import app.ui.state.HomeAllBookListUiState
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.updateAllBooksToUiState(
    viewModel: HomeViewModel,
    tempBookList: Ref.ObjectRef<List<Book>>,
    displayMode: HomeAllBookDisplayMode,
) {
    val indexMap = LinkedHashMap<String, Int>()
    val collection = tempBookList.element.mapIndexed { index, book ->
        if (!isActive) return
        // Duplicate book ids keep the last position, e.g. ids a, b, a map a to 2.
        indexMap[book.bookId] = index
        viewModel.toBookUiState(book, displayMode)
    }
    val newValue = HomeAllBookListUiState(displayMode, collection.toMutableList())

    // An empty list is always published, even when it equals the current state.
    if (viewModel.dialogState.value != newValue || collection.isEmpty()) {
        ReaderLogger.debug(viewModel.logTag, "updateAllBooksToUiState:update! homeId=$viewModel")
        if (!isActive) return
        withContext(Dispatchers.Main) {
            // Cancellation can arrive during the dispatcher switch, so it is checked again before
            // the shared map and state are changed.
            if (!isActive) return@withContext
            viewModel.bookIndexMap.clear()
            viewModel.bookIndexMap.putAll(indexMap)
            viewModel.dialogState.value = newValue
            viewModel.rebuildLibraryItems()
        }
    }
}
