/*
 * Keeps the DAOs in step with the current Room database: they are cleared when it is null and
 * reloaded otherwise.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * 说明：数据库为空时清空 DAO，否则重新加载 DAO
 */
internal suspend fun MultiRoleLocalDataSourceImpl.observeDatabaseState(
    databaseState: StateFlow<RoomDatabase?>,
) {
    // A newer database value cancels any clear or reload that has not finished.
    databaseState.collectLatest { database ->
        if (database == null) {
            clearDaos()
        } else {
            reloadDaos()
        }
    }
}
