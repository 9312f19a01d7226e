/*
 * Declares local storage for per-book reader state keyed by book id: one-shot read, observable
 * stream, upsert and delete.
 */
package com.solviria.app.reader.data.bookstate.datasource.local

import app.state.ReaderBookState
import kotlinx.coroutines.flow.Flow

// 书籍状态的本地数据源
interface ReaderBookStateLocalDataSource {
    suspend fun getBookState(bookId: String): ReaderBookState?
    fun observeBookState(bookId: String): Flow<ReaderBookState?>
    suspend fun upsertBookState(state: ReaderBookState)
    suspend fun deleteBookState(bookId: String)
}
