/*
 * Stores LibraryGroupEntity rows in library_groups through queryList, execWrite and insertEach.
 * args orders the six values to match the column list of INSERT_SQL, and read rebuilds a group by
 * column name.
 */
package app.cache.db

import android.database.Cursor
import androidx.room.RoomDatabase
import com.solviria.data.db.entity.LibraryGroupEntity

/**
 * Room implementation of [LibraryGroupDao] over the library_groups table of ReadinDatabase
 * (primary key group_id; pinned stored as 1/0).
 */
class LibraryGroupDaoImpl(private val __db: RoomDatabase) : LibraryGroupDao {

    /**
     * The order must follow the column list of INSERT_SQL. bindArgs binds the Boolean pinned as
     * 1/0.
     */
    private fun args(group: LibraryGroupEntity): List<Any?> =
        listOf(group.groupId, group.name, group.createdAt, group.updatedAt, group.pinned, group.pinTime)

    private fun read(c: Cursor) = LibraryGroupEntity(
        groupId = c.int("group_id"),
        name = c.string("name"),
        createdAt = c.long("created_at"),
        updatedAt = c.long("updated_at"),
        pinned = c.int("pinned") != 0,
        pinTime = c.long("pin_time"),
    )

    override suspend fun getAll(): List<LibraryGroupEntity> = __db.queryList("SELECT * FROM library_groups", read = ::read)

    override suspend fun insert(group: LibraryGroupEntity) {
        __db.execWrite(INSERT_SQL, args(group))
    }

    /**
     * One ? is generated per id, so two ids give IN (?,?).
     */
    override suspend fun deleteByIds(groupIdIds: List<Int>) {
        __db.execWrite("DELETE FROM library_groups WHERE group_id IN (${placeholders(groupIdIds.size)})", groupIdIds)
    }

    override suspend fun insertAll(groups: List<LibraryGroupEntity>) {
        __db.insertEach(INSERT_SQL, groups.map(::args))
    }

    override suspend fun clearAll() {
        __db.execWrite("DELETE FROM library_groups")
    }

    companion object {
        /**
         * OR REPLACE makes both insert and insertAll overwrite a group that has the same group_id.
         */
        private const val INSERT_SQL =
            "INSERT OR REPLACE INTO `library_groups` (`group_id`,`name`,`created_at`,`updated_at`,`pinned`,`pin_time`) VALUES (?,?,?,?,?,?)"

        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
