/*
 * Room access to the plan summaries cached for each book. A book's list is refreshed through
 * replaceByBookId, which swaps the whole set in one transaction, and single plans can also be
 * removed by id. The observed list puts built-in plans before the others.
 */
package com.solviria.app.reader.data.multirole.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MultiRolePlanSummaryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(plans: List<MultiRolePlanSummaryEntity>)

    /**
     * Sorts rows whose plan type is built_in first, then by updatedAt with the newest first. For
     * example, built_in A at 5, custom B at 9 and custom C at 7 come out as A, B, C.
     */
    @Query("SELECT * FROM ${MultiRolePlanSummaryEntity.TABLE_NAME} WHERE ${MultiRolePlanSummaryEntity.COLUMN_BOOK_ID} = :bookId ORDER BY CASE WHEN ${MultiRolePlanSummaryEntity.COLUMN_PLAN_TYPE} = 'built_in' THEN 0 ELSE 1 END, ${MultiRolePlanSummaryEntity.COLUMN_UPDATED_AT} DESC")
    fun observeByBookId(bookId: String): Flow<List<MultiRolePlanSummaryEntity>>

    /**
     * Unlike the observed query, this one has no ORDER BY, so the order of rows is not guaranteed.
     */
    @Query("SELECT * FROM ${MultiRolePlanSummaryEntity.TABLE_NAME} WHERE ${MultiRolePlanSummaryEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun getByBookId(bookId: String): List<MultiRolePlanSummaryEntity>

    @Query("DELETE FROM ${MultiRolePlanSummaryEntity.TABLE_NAME} WHERE ${MultiRolePlanSummaryEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Query("DELETE FROM ${MultiRolePlanSummaryEntity.TABLE_NAME}")
    suspend fun deleteAll()

    @Query("DELETE FROM ${MultiRolePlanSummaryEntity.TABLE_NAME} WHERE ${MultiRolePlanSummaryEntity.COLUMN_BOOK_ID} = :bookId AND ${MultiRolePlanSummaryEntity.COLUMN_PLAN_ID} = :planId")
    suspend fun deleteByPlanId(bookId: String, planId: String)

    @Query("SELECT * FROM ${MultiRolePlanSummaryEntity.TABLE_NAME}")
    suspend fun getAll(): List<MultiRolePlanSummaryEntity>
    /**
     * Delete then insert, so plans missing from the new list do not linger; an empty list just
     * clears the book's plans. Runs in a single transaction, so observers see only the old or
     * the new list.
     */
    @Transaction
    suspend fun replaceByBookId(bookId: String, plans: List<MultiRolePlanSummaryEntity>) {
        deleteByBookId(bookId)
        if (plans.isEmpty()) return
        insertAll(plans)
    }
}
