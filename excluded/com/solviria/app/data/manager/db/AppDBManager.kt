/*
 * Manages per-user Room databases of type AppDatabase and moves a guest's stored data to a newly
 * signed-in user. The migration opens both databases by user id, copies notes, clone voices, AI
 * conversation sessions, books and conversations inside a transaction on the new user's database,
 * and then empties those tables in the guest database. The databases are released once it ends,
 * whether it succeeds or fails.
 */
package com.solviria.app.data.manager.db

import android.content.Context

import androidx.room.withTransaction

import com.solviria.app.core.env.Environment
import com.solviria.app.data.db.AppDatabase

import logging.Logger

import base.BaseDBManager

class AppDBManager(
    context: Context,
    env: Environment
) : BaseDBManager<AppDatabase>(context, env), GuestDataMigrator {
    override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) {
        Logger.d(logTag(), "migrateGuestData: guestUserId=$guestUserId, newUserId=$newUserId")

        // If either id is null or empty, it returns before opening any database, so neither the
        // completion log nor the release runs.
        if (guestUserId.isNullOrEmpty() || newUserId.isNullOrEmpty()) return

        // Both handles come from the same getOrCreate factory that createDatabase uses, each keyed
        // by its user id.
        val guestDb = AppDatabase.getOrCreate(appContext(), environment(), guestUserId)
        val newUserDb = AppDatabase.getOrCreate(appContext(), environment(), newUserId)

        try {
            // Copy the guest's data into the new user's database, then clear it from the guest database.
            newUserDb.withTransaction {
                val notes = guestDb.noteDao.getAll()
                val cloneVoices = guestDb.cloneVoiceDao.getAll()
                val aiSessions = guestDb.aiConversationSessionDao.getAll()
                val books = guestDb.bookDao.getAll()
                val conversations = guestDb.conversationDao.getAll()

                newUserDb.noteDao.insertAll(notes)
                newUserDb.cloneVoiceDao.insertAll(cloneVoices)
                newUserDb.aiConversationSessionDao.insertAll(aiSessions)
                newUserDb.bookDao.insertAll(books)
                newUserDb.conversationDao.insertAll(conversations)

                // Deletion starts only after all five inserts have run, so guest rows are cleared
                // only once they have been written to the new user's database.
                guestDb.noteDao.deleteAll()
                guestDb.cloneVoiceDao.deleteAll()
                guestDb.aiConversationSessionDao.deleteAll()
                guestDb.bookDao.deleteAll()
                // Conversations are deleted from the guest database after being copied to the new
                // user.
                guestDb.conversationDao.deleteAll()
            }
        } finally {
            Logger.d(logTag(), "migrateGuestData: completed")
            // This sits in finally, so the databases are released even if a read, insert or delete
            // throws.
            releaseDatabases()
        }
    }
    override fun closeDatabase() {
        AppDatabase.closeDatabases()
    }

    override fun createDatabase(context: Context, env: Environment, userId: String): AppDatabase {
        return AppDatabase.getOrCreate(context, env, userId)
    }
}
