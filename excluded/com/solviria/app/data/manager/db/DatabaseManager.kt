/*
 * Keeps one user's Room database open at a time and publishes it through a state flow that is null
 * while closed. initDatabase closes any previous instance, then opens and records the requested
 * user; closeDatabase clears both. Migration copies four guest tables into the new user's database
 * and then closes it, so initDatabase must be called afterwards.
 */
package com.solviria.app.data.manager.db

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import com.solviria.app.core.env.Environment
import com.solviria.app.data.db.AppDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger

/**
 * DatabaseManager - 数据库实例管理器
 *
 * 管理用户特定的数据库实例:
 * - initDatabase: 初始化指定用户的数据库
 * - closeDatabase: 关闭当前数据库
 * - migrateGuestDataIfExists: 将游客数据迁移到新用户
 */
class DatabaseManager(
    private val context: Context,
    private val environment: Environment
) : DatabaseGateway {
    companion object {
        private const val TAG = "DatabaseManager"
    }

    private val _databaseFlow = MutableStateFlow<AppDatabase?>(null)
    override val databaseFlow: StateFlow<RoomDatabase?> = _databaseFlow.asStateFlow()

    /**
     * Paired with the flow value to detect a repeated initDatabase call for the same user; it is
     * null while closed.
     */
    private var currentUserId: String? = null

    /**
     * 数据迁移 - 将游客数据库中的数据移到新用户数据库
     */
    override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) {
        Logger.d(TAG, "migrateGuestData: guestUserId=$guestUserId, newUserId=$newUserId")

        // Returning here skips the finally block, so the open database is left untouched when
        // either id is missing.
        if (guestUserId.isNullOrEmpty() || newUserId.isNullOrEmpty()) return

        val guestDb = AppDatabase.getInstance(context, environment, guestUserId)
        val targetDb = AppDatabase.getInstance(context, environment, newUserId)

        try {
            // Reads, inserts and guest deletes all run inside this block on the target database;
            // an exception still propagates after the finally block closes.
            targetDb.withTransaction {
                // 全量查询旧数据
                val pages = guestDb.pageDao().getAll()
                val bookmarks = guestDb.bookmarkDao().getAll()
                val notes = guestDb.noteDao().getAll()
                val highlights = guestDb.highlightDao().getAll()

                // 插入到新数据库
                targetDb.pageDao().insertAll(pages)
                targetDb.bookmarkDao().insertAll(bookmarks)
                targetDb.noteDao().insertAll(notes)
                targetDb.highlightDao().insertAll(highlights)

                // 清空旧数据
                guestDb.pageDao().deleteAll()
                guestDb.bookmarkDao().deleteAll()
                guestDb.noteDao().deleteAll()
                guestDb.highlightDao().deleteAll()

                guestDb.syncDao().flush()
            }
        } finally {
            Logger.d(TAG, "migrateGuestData: completed")
            // Runs on both success and failure, leaving the flow null and no user recorded.
            closeDatabase()
        }
    }

    override fun closeDatabase() {
        Logger.d(TAG, "closeDatabase")
        AppDatabase.closeInstance()
        _databaseFlow.value = null
        currentUserId = null
    }

    override fun initDatabase(userId: String) {
        Logger.d(TAG, "initDatabase: userId=$userId")

        // For example, calling initDatabase("a") twice returns early the second time, but after
        // closeDatabase the null flow forces a reopen.
        if (currentUserId == userId && _databaseFlow.value != null) {
            return
        }

        closeDatabase()

        val db = AppDatabase.getInstance(context, environment, userId)
        _databaseFlow.value = db
        currentUserId = userId
    }

    override fun getCurrentDatabase(): AppDatabase? = _databaseFlow.value

}
