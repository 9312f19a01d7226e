/*
 * Declares opening, closing, lookup and guest migration of per-user databases, with the open
 * database also exposed as a state flow.
 */
package com.solviria.app.data.manager.db

import androidx.room.RoomDatabase
import com.solviria.app.data.db.AppDatabase
import kotlinx.coroutines.flow.StateFlow

interface DatabaseGateway {
    suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?)
    fun closeDatabase()
    fun initDatabase(userId: String)
    fun getCurrentDatabase(): AppDatabase?
    val databaseFlow: StateFlow<RoomDatabase?>
}
