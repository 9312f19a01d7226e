/*
 * Room access to cached plan detail rows, addressed by the pair of bookId and planId. Rows are
 * written with replace-on-conflict and can be removed for one plan, for one book or for the whole
 * table.
 */
package com.solviria.app.reader.data.multirole.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MultiRolePlanDetailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(detail: MultiRolePlanDetailEntity)

    /**
     * Matches on both bookId and planId, so the same planId under another book is not returned.
     * Emits null while no row matches.
     */
    @Query("SELECT * FROM ${MultiRolePlanDetailEntity.TABLE_NAME} WHERE ${MultiRolePlanDetailEntity.COLUMN_BOOK_ID} = :bookId AND ${MultiRolePlanDetailEntity.COLUMN_PLAN_ID} = :planId")
    fun observeByPlan(bookId: String, planId: String): Flow<MultiRolePlanDetailEntity?>

    /**
     * Clears the detail of every plan for the book, whereas deleteByPlanId below removes only one
     * plan.
     */
    @Query("DELETE FROM ${MultiRolePlanDetailEntity.TABLE_NAME} WHERE ${MultiRolePlanDetailEntity.COLUMN_BOOK_ID} = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Query("DELETE FROM ${MultiRolePlanDetailEntity.TABLE_NAME} WHERE ${MultiRolePlanDetailEntity.COLUMN_BOOK_ID} = :bookId AND ${MultiRolePlanDetailEntity.COLUMN_PLAN_ID} = :planId")
    suspend fun deleteByPlanId(bookId: String, planId: String)

    @Query("DELETE FROM ${MultiRolePlanDetailEntity.TABLE_NAME}")
    suspend fun deleteAll()

    @Query("SELECT * FROM ${MultiRolePlanDetailEntity.TABLE_NAME}")
    suspend fun getAll(): List<MultiRolePlanDetailEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MultiRolePlanDetailEntity>)
}
