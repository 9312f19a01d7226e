/*
 * Supplies per-user Room databases to AbstractUserDatabaseManager and moves a guest user's local
 * data into a signed-in user's database. The createDatabase and releaseDatabase overrides hand the
 * user id straight to ReadinDatabase.getDatabase and closeDatabase. migrateGuestData opens both
 * databases and reads every guest table it handles. It then inserts those rows into the new user's
 * database and deletes the guest rows, all inside one withTransaction block opened on the new
 * user's database. The guest database is closed afterwards, whether or not the migration threw.
 */
package com.solviria.data.db.manager

import android.content.Context
import androidx.room.withTransaction
import com.solviria.app.core.env.Environment
import com.solviria.data.db.ReadinDatabase
import app.database.AbstractUserDatabaseManager
import app.log.ReaderLogger

/**
 * 用户数据库管理器
 * 按用户创建和释放本地 Room 数据库，并实现 GuestDataMigrator 接口，用于游客数据迁移到真实用户。
 */
class ReadinDatabaseManager(
    context: Context,
    env: Environment
) : AbstractUserDatabaseManager<ReadinDatabase>(context, env), GuestDataMigrator {

    /**
     * The database is chosen by userId, so each user gets a separate database from
     * ReadinDatabase.getDatabase.
     */
    override fun createDatabase(context: Context, env: Environment, userId: String): ReadinDatabase {
        return ReadinDatabase.getDatabase(context, env, userId)
    }

    /**
     * userId may be null here, and it is passed on to closeDatabase unchanged.
     */
    override fun releaseDatabase(userId: String?) {
        ReadinDatabase.closeDatabase(userId)
    }

    override suspend fun migrateGuestData(guestUserId: String?, newUserId: String?) {
        ReaderLogger.info(logTag, "migrateGuestData: guestUserId=$guestUserId, newUserId=$newUserId")
        // A null or empty id on either side ends the migration before any database is opened, so
        // nothing is read, written or closed.
        if (guestUserId.isNullOrEmpty() || newUserId.isNullOrEmpty()) return  // 空检查
        val guestDb = ReadinDatabase.getDatabase(context, environment, guestUserId)
        val newUserDb = ReadinDatabase.getDatabase(context, environment, newUserId)
        try {
            // The transaction belongs to newUserDb, so the new user's inserts commit together or
            // roll back together if any step throws.
            newUserDb.withTransaction {

                // Every guest table is read in full before the first insert, so the writes work
                // from lists already held in memory.
                val books = guestDb.getBookDao().getAll()
                val htmlBooks = guestDb.getRaldeVanChapterCacheDao().getAll()
                val notes = guestDb.getNoteDao().getAll()
                val readerBookStates = guestDb.getReaderBookStateDao().getAll()
                val conversations = guestDb.getConversationDao().getAll()
                val guestDailyStats = guestDb.getGuestReadingDailyStatDao().getAll()
                val multiRoleSelections = guestDb.getMultiRoleBookSelectionDao().getAll()
                val multiRoleBookStates = guestDb.getMultiRoleBookStateDao().getAll()
                val multiRolePlanSummaries = guestDb.getMultiRolePlanSummaryDao().getAll()
                val multiRolePlanDetails = guestDb.getMultiRolePlanDetailCacheDao().getAll()
                val bookmarks = guestDb.getBookmarkDao().getAll()
                val raldeVanStates = guestDb.getRaldeVanStateDao().getAll()
                val readingIntervals = guestDb.getReadingIntervalDao().getAll()
                val finishedPendings = guestDb.getFinishedPendingDao().getAll()

                // 游客 AI 记录不迁移

                newUserDb.getBookDao().insertAll(books)
                newUserDb.getRaldeVanChapterCacheDao().insertAll(htmlBooks)
                newUserDb.getNoteDao().insertAll(notes)
                newUserDb.getReaderBookStateDao().insertAll(readerBookStates)
                newUserDb.getConversationDao().insertAll(conversations)
                newUserDb.getMultiRoleBookSelectionDao().insertAll(multiRoleSelections)
                newUserDb.getMultiRoleBookStateDao().insertAll(multiRoleBookStates)
                newUserDb.getMultiRolePlanSummaryDao().insertAll(multiRolePlanSummaries)
                newUserDb.getMultiRolePlanDetailCacheDao().insertAll(multiRolePlanDetails)
                newUserDb.getBookmarkDao().insertAll(bookmarks)
                newUserDb.getRaldeVanStateDao().insertAll(raldeVanStates)
                // Each interval's id is set to 0 before insert, so the guest's id values are not
                // copied into the new database.
                newUserDb.getReadingIntervalDao().insertAll(readingIntervals.map { it.copy(id = 0) })
                newUserDb.getFinishedPendingDao().insertAll(finishedPendings)
                // 每日阅读统计逐条 upsert
                for (stat in guestDailyStats) {
                    // Daily stats are written one at a time through upsert rather than insertAll.
                    newUserDb.getGuestReadingDailyStatDao().upsert(stat)
                }
                // 清空游客用户数据
                guestDb.getFinishedPendingDao().deleteAll()
                // Guest rows are deleted only after every insert above has returned. AI sessions
                // are deleted even though none were copied.
                guestDb.getReadingIntervalDao().clearAll()
                guestDb.getRaldeVanStateDao().clearAll()
                guestDb.getRaldeVanChapterCacheDao().deleteAll()
                guestDb.getNoteDao().deleteAll()
                guestDb.getReaderBookStateDao().deleteAll()
                guestDb.getConversationDao().deleteAll()
                guestDb.getGuestReadingDailyStatDao().deleteAll()
                guestDb.getMultiRoleBookSelectionDao().deleteAll()
                guestDb.getMultiRoleBookStateDao().deleteAll()
                guestDb.getMultiRolePlanSummaryDao().deleteAll()
                guestDb.getMultiRolePlanDetailCacheDao().deleteAll()
                guestDb.getBookmarkDao().deleteAll()
                guestDb.getAiSessionDao().deleteAll()
                guestDb.getBookDao().clearAll()
            }
        } finally {
            // This log line is written even when the block above threw, so "completed" does not
            // mean the migration succeeded.
            ReaderLogger.info(logTag, "migrateGuestData: completed")
            // Only the guest database is closed here; newUserDb stays open.
            ReadinDatabase.closeDatabase(guestUserId)
        }
    }

}
