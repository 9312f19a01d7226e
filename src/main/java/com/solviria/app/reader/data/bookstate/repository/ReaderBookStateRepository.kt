/*
 * Contract for per-book reader state, which can be read once, watched as a Flow, created if
 * absent, updated or deleted.
 */
package com.solviria.app.reader.data.bookstate.repository

import kotlinx.coroutines.flow.Flow
import app.state.ReaderBookState

interface ReaderBookStateRepository {
    suspend fun getBookState(bookId: String): ReaderBookState?
    fun observeBookState(bookId: String): Flow<ReaderBookState?>
    /**
     * Returns the stored state if one exists, otherwise creates one.
     */
    suspend fun ensureBookState(bookId: String, ruleVersion: Int): ReaderBookState
    suspend fun updateNovelJudgeResult(bookId: String, isNovel: Boolean, ruleVersion: Int): ReaderBookState
    suspend fun deleteBookState(bookId: String)
}
