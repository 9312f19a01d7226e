package com.solviria.app.data.datasource.local.group.db

import com.solviria.data.db.entity.LibraryGroupEntity

/** 分组数据源接口 */
interface GroupDataSource {
    /** 删除所有分组 */
    suspend fun deleteAllGroups()

    /** 插入多个分组 */
    suspend fun insertGroups(groups: List<LibraryGroupEntity>)

    /** 获取所有分组 */
    suspend fun getAllGroups(): List<LibraryGroupEntity>

    /** 根据 id 删除分组 */
    suspend fun deleteGroupsByIds(groupIdIds: List<Int>)

    /** 更新分组 */
    suspend fun updateGroup(group: LibraryGroupEntity)
}
