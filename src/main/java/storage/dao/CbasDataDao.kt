package storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import symevan.entity.SymeVanDataEntity
import kotlinx.coroutines.flow.Flow

/** The CBAS event table (CbasDataDaoImpl implements it). */
@Dao
interface CbasDataDao {
    @Insert
    fun insert(log: SymeVanDataEntity)

    @Query("DELETE FROM tb_cbas_data WHERE time >= :from AND time <= :to AND type = :type")
    fun deleteRange(from: Long, to: Long, type: Int): Int

    /** Up to [limit] events of [type] at or before [time], newest first. */
    @Query("SELECT * FROM tb_cbas_data WHERE time <= :time AND type = :type ORDER BY time DESC LIMIT :limit")
    fun queryRecent(time: Long, type: Int, limit: Int): List<SymeVanDataEntity>

    @Query("SELECT COUNT(id) FROM tb_cbas_data WHERE type = :type")
    fun countByType(type: Int): Flow<Int>
}
