/*
 * Room access for library groups: read all, replace-on-conflict inserts, and deletion by a list of
 * groupId values or of the whole table.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.LibraryGroupEntity

@Dao
interface LibraryGroupDao {

    @Query("SELECT * FROM library_groups")
    suspend fun getAll(): List<LibraryGroupEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(group: LibraryGroupEntity)

    /**
     * An empty id list removes no groups.
     */
    @Query("DELETE FROM library_groups WHERE groupId IN (:groupIdIds)")
    suspend fun deleteByIds(groupIdIds: List<Int>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(groups: List<LibraryGroupEntity>)

    @Query("DELETE FROM library_groups")
    suspend fun clearAll()
}
