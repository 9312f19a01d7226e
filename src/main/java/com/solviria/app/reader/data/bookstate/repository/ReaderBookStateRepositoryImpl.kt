/*
 * Keeps per-book reader state by passing reads, observation and deletes straight to a local data
 * source, and builds new records itself. Creation and novel-judgement updates both read the
 * current record first and then upsert a complete replacement, so each write replaces the whole
 * stored record.
 */
package com.solviria.app.reader.data.bookstate.repository

import com.solviria.app.reader.data.bookstate.datasource.local.ReaderBookStateLocalDataSource
import kotlinx.coroutines.flow.Flow
import app.state.ReaderBookState

class ReaderBookStateRepositoryImpl(
    private val localDataSource: ReaderBookStateLocalDataSource
) : ReaderBookStateRepository {

    override suspend fun getBookState(bookId: String): ReaderBookState? {
        return localDataSource.getBookState(bookId)
    }

    override fun observeBookState(bookId: String): Flow<ReaderBookState?> {
        return localDataSource.observeBookState(bookId)
    }

    /**
     * An existing record is returned as is, even if its rule version differs from ruleVersion. A
     * new record starts with isNovel unknown (null) and equal created and updated times.
     */
    override suspend fun ensureBookState(bookId: String, ruleVersion: Int): ReaderBookState {
        val existing = localDataSource.getBookState(bookId)
        if (existing != null) return existing
        val now = System.currentTimeMillis()
        val created = ReaderBookState(
            bookId = bookId,
            isNovel = null,
            novelJudgeRuleVersion = ruleVersion,
            createdAt = now,
            updatedAt = now
        )
        localDataSource.upsertBookState(created)
        return created
    }

    override suspend fun updateNovelJudgeResult(
        bookId: String,
        isNovel: Boolean,
        ruleVersion: Int
    ): ReaderBookState {
        val existing = localDataSource.getBookState(bookId)
        val now = System.currentTimeMillis()
        // createdAt comes from the existing record when there is one, so only updatedAt moves.
        // With no record, both times are now.
        val updated = ReaderBookState(
            bookId = bookId,
            isNovel = isNovel,
            novelJudgeRuleVersion = ruleVersion,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now
        )
        localDataSource.upsertBookState(updated)
        return updated
    }

    override suspend fun deleteBookState(bookId: String) {
        localDataSource.deleteBookState(bookId)
    }
}
