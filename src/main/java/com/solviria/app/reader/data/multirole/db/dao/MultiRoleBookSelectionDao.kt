/*
 * Room access to the per-book voice plan selection table, which holds one row per book because
 * bookId is the primary key. Rows are written by replacing, read once or observed as a Flow, and
 * removed for one book or all together.
 */
package com.solviria.app.reader.data.multirole.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MultiRoleBookSelectionDao {
    /**
     * REPLACE on the bookId key overwrites any earlier selection for the same book.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(state: MultiRoleBookSelectionEntity)

    /**
     * Emits null while the book has no row, and emits again whenever the table changes.
     */
    @Query("SELECT * FROM ${MultiRoleBookSelectionEntity.TABLE_NAME} WHERE ${MultiRoleBookSelectionEntity.COLUMN_BOOK_ID} = :bookId")
    fun observeByBookId(bookId: String): Flow<MultiRoleBookSelectionEntity?>

    @Query("SELECT * FROM ${MultiRoleBookSelectionEntity.TABLE_NAME} WHERE ${MultiRoleBookSelectionEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun getByBookId(bookId: String): MultiRoleBookSelectionEntity?

    @Query("DELETE FROM ${MultiRoleBookSelectionEntity.TABLE_NAME} WHERE ${MultiRoleBookSelectionEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Query("DELETE FROM ${MultiRoleBookSelectionEntity.TABLE_NAME}")
    suspend fun deleteAll()

    @Query("SELECT * FROM ${MultiRoleBookSelectionEntity.TABLE_NAME}")
    suspend fun getAll(): List<MultiRoleBookSelectionEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MultiRoleBookSelectionEntity>)
}
