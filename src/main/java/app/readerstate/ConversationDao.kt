/*
 * Suspend-based storage operations for reader book state entities: read all, bulk insert, find or
 * delete by book id, delete one, or clear everything.
 */
package app.readerstate

import kotlinx.coroutines.flow.Flow
import reader.entity.ReaderBookStateEntity

interface ConversationDao {
    suspend fun getAll(): List<ReaderBookStateEntity>

    suspend fun insertAll(list: List<ReaderBookStateEntity>)

    /**
     * The result is nullable, so callers must handle a book with no stored state.
     */
    suspend fun findByBookId(bookId: String): ReaderBookStateEntity?

    fun observeByBookId(bookId: String): Flow<ReaderBookStateEntity?>

    suspend fun delete(entity: ReaderBookStateEntity)

    suspend fun deleteByBookId(bookId: String)

    suspend fun deleteAll()
}
