/*
 * Lazily builds the Room database on the first request and returns that same instance afterwards.
 * Only the first caller's Application is used to build it.
 */
package com.zenvivo.symevan.database

import android.app.Application
import androidx.room.Room
import androidx.room.RoomDatabase

object DatabaseHolder {

    private var instance: SymeVanRoomDatabase? = null

    fun getDatabase(application: Application): SymeVanRoomDatabase {
        if (instance == null) {
            instance = buildDatabase(application)
        }
        return instance!!
    }

    private fun buildDatabase(mApplication: Application): SymeVanRoomDatabase {
        // TRUNCATE journal mode replaces Room's automatic default, which may choose write-ahead
        // logging.
        return Room.databaseBuilder(
            mApplication,
            SymeVanRoomDatabase::class.java,
            "hx-cabs-capture-db"
        ).setJournalMode(RoomDatabase.JournalMode.TRUNCATE).build()
    }
}
