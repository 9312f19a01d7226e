/*
 * Serves per-book reader state from a Room DAO held in a nullable state flow, so each call uses
 * whichever DAO is current. A collector in the application scope clears that DAO when the database
 * flow emits null and fetches a new one when it emits a database. While no DAO is held, reads
 * return null and writes are dropped, and database exceptions are logged rather than thrown.
 */
package com.solviria.app.reader.data.bookstate.datasource.local

import androidx.room.RoomDatabase
import app.log.ReaderLogger
import app.readerstate.ConversationDao
import app.share.mapping.toEntity
import app.share.mapping.toState
import app.state.ReaderBookState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// 书籍状态的本地数据源实现
class ReaderBookStateLocalDataSourceImpl(
    databaseState: StateFlow<RoomDatabase?>,
    applicationScope: CoroutineScope,
    private val getReaderBookStateDao: () -> ConversationDao
) : ReaderBookStateLocalDataSource {

    /**
     * Seeded at construction, so calls made before the collector first runs still reach a DAO.
     */
    private val daoState = MutableStateFlow<ConversationDao?>(getReaderBookStateDao())

    init {
        // 数据库关闭时清空DAO，重新打开时重新获取
        applicationScope.launch {
            // The database StateFlow replays its current value, so this branch also runs once at
            // start.
            databaseState.collectLatest { db ->
                if (db == null) clearDao() else reloadDao()
            }
        }
    }

    override suspend fun getBookState(bookId: String): ReaderBookState? {
        return try {
            val dao = daoState.value ?: return null
            dao.findByBookId(bookId)?.toState()
        } catch (e: IllegalStateException) {
            ReaderLogger.error(TAG, "DB operation failed: ${e.message}")
            null
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
            null
        }
    }

    override fun observeBookState(bookId: String): Flow<ReaderBookState?> {
        // On each DAO change the old query is dropped, and a cleared DAO yields one null.
        return daoState.flatMapLatest { dao ->
            dao?.observeByBookId(bookId)?.map { entity -> entity?.toState() } ?: flowOf(null)
        }.catch { e ->
            ReaderLogger.error(TAG, "observeBookState error", e)
            // After an error the stream emits null once and then ends.
            emit(null)
        }
    }

    override suspend fun upsertBookState(state: ReaderBookState) {
        try {
            // Without a DAO the write is skipped silently, with no log.
            daoState.value?.insertAll(listOf(state.toEntity()))
        } catch (e: IllegalStateException) {
            ReaderLogger.error(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    override suspend fun deleteBookState(bookId: String) {
        try {
            daoState.value?.deleteByBookId(bookId)
        } catch (e: IllegalStateException) {
            ReaderLogger.error(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    fun reloadDao() {
        daoState.value = getReaderBookStateDao()
    }

    fun clearDao() {
        daoState.value = null
    }

    companion object {
        private const val TAG = "ReaderBookStateLocalDS"
    }
}
