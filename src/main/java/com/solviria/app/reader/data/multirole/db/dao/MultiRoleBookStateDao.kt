/*
 * Room access to the per-book multi-role state table, keyed by bookId. It has the same shape as
 * the selection DAO: replace-on-conflict writes, a one-shot read, an observed Flow, and deletes
 * for one book or the whole table.
 */
package com.solviria.app.reader.data.multirole.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MultiRoleBookStateDao {
    /**
     * A second insert for the same bookId replaces the whole row, so null fields in the new entity
     * clear the values stored before.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(state: MultiRoleBookStateEntity)

    /**
     * Emits null until a row exists for the book.
     */
    @Query("SELECT * FROM ${MultiRoleBookStateEntity.TABLE_NAME} WHERE ${MultiRoleBookStateEntity.COLUMN_BOOK_ID} = :bookId")
    fun observeByBookId(bookId: String): Flow<MultiRoleBookStateEntity?>

    @Query("SELECT * FROM ${MultiRoleBookStateEntity.TABLE_NAME} WHERE ${MultiRoleBookStateEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun getByBookId(bookId: String): MultiRoleBookStateEntity?

    @Query("DELETE FROM ${MultiRoleBookStateEntity.TABLE_NAME} WHERE ${MultiRoleBookStateEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Query("DELETE FROM ${MultiRoleBookStateEntity.TABLE_NAME}")
    suspend fun deleteAll()

    @Query("SELECT * FROM ${MultiRoleBookStateEntity.TABLE_NAME}")
    suspend fun getAll(): List<MultiRoleBookStateEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MultiRoleBookStateEntity>)
}
