/*
 * Serves group records by forwarding each call to the group DAO of the migrator's current
 * database. When that database is null, writes do nothing and reads return an empty list.
 */
package com.solviria.app.data.datasource.local.group.db

import app.cache.db.LibraryGroupDao
import com.solviria.data.db.entity.LibraryGroupEntity
import com.solviria.data.db.manager.GuestDataMigrator

/** 分组数据库数据源 */
class GroupDatabaseSource (
    private val appDBManager: GuestDataMigrator
) : GroupDataSource {

    /**
     * Looked up on every call, so each operation uses whichever database is current.
     */
    private fun getGroupDao(): LibraryGroupDao? =
        appDBManager.database?.getLibraryGroupDao()

    override suspend fun deleteAllGroups() {
        getGroupDao()?.clearAll()
    }

    override suspend fun insertGroups(groups: List<LibraryGroupEntity>) {
        getGroupDao()?.insertAll(groups)
    }

    override suspend fun getAllGroups(): List<LibraryGroupEntity> {
        return getGroupDao()?.getAll() ?: listOf()
    }

    override suspend fun deleteGroupsByIds(groupIdIds: List<Int>) {
        getGroupDao()?.deleteByIds(groupIdIds)
    }

    override suspend fun updateGroup(group: LibraryGroupEntity) {
        // The update goes through the DAO's insert, so that insert's conflict handling decides
        // whether an existing row is replaced.
        getGroupDao()?.insert(group)
    }
}
