/*
 * Resets clone-voice work for the given database: clears the DAO, stops list polling, cancels
 * downloads tagged clone_voice, then refreshes the DAO.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import androidx.room.RoomDatabase
import app.log.ReaderLogger

internal suspend fun ValneTroRepository.handleDatabaseState(databaseState: RoomDatabase) {
    ReaderLogger.debug("ValneTroRepository", "databaseState=${databaseState}")
    valneTroDatabaseSource.clearDao()
    // 停止轮询克隆音色列表
    stopPollingCloneVoiceList()
    // 取消克隆音色相关的下载任务
    downloader.cancelByTag("clone_voice")
    valneTroDatabaseSource.refreshDao()
}
