/*
 * Wraps the event DAO with failure handling. Inserts run asynchronously on a shared coroutine
 * scope, while queries and deletes run on the calling thread. Exceptions are caught rather than
 * rethrown. Insert and query failures that carry a message are reported through EventTracker, and
 * delete failures are only logged. A failed query returns null, which lets callers tell a failure
 * from an empty list.
 */
package com.zenvivo.symevan.database

import common.CoroutineScopeHolder
import common.EventTracker
import symevan.entity.SymeVanDataEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import com.orhanobut.logger.Logger

/**
 * 数据库操作相关。Room 操作请放在 dao中
 */

class DatabaseManager(private val database: SymeVanRoomDatabase) {

    private val scope = CoroutineScopeHolder.scope

    /**
     * 数据表数据量监听
     */
    fun observeCount(keyType: Int): Flow<Int> {
        return database.getEventDao().countByType(keyType)
    }

    /**
     * 插入数据到数据库表
     */
    fun insertData(entity: SymeVanDataEntity) {
        // insertData returns before the row is written, so the caller never learns whether the
        // insert succeeded.
        scope.launch {
            try {
                // 插入数据
                database.getEventDao().insert(entity)
            } catch (e: Exception) {
                e.message?.let {
                    // A failure is reported only when it has a message and the entity has
                    // non-empty content to attach.
                    if (entity.content.isNotEmpty()) {
                        EventTracker.reportInsertFailure(it, entity.content)
                    }
                }
            }
        }
    }

    /**
     * 查询定时批次对应的数据
     */
    fun queryData(
        currentTimeMillis: Long,
        keyType: Int,
        limit: Int
    ): List<SymeVanDataEntity>? {
        return try {
            database.getEventDao().queryRecent(currentTimeMillis, keyType, limit)
        } catch (e: Exception) {
            e.message?.let {
                Logger.d(it)
                EventTracker.reportObtainFailure(it)
            }
            null
        }
    }

    /**
     * 删除指定时间范围内的上报数据
     */
    fun deleteData(deleteStartTime: Long, beginTimeStamp: Long, keyType: Int) {
        try {
            // 删除数据
            database.getEventDao().deleteRange(deleteStartTime, beginTimeStamp, keyType)
        } catch (e: Exception) {
            e.message?.let { Logger.d(it) }
            Logger.e(e.message.orEmpty())
        }
    }
}
