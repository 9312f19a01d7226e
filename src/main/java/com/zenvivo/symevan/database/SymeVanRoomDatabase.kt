/*
 * Room database exposing the single DAO for captured event rows.
 */
package com.zenvivo.symevan.database

import androidx.room.RoomDatabase
import storage.dao.CbasDataDao

/**
 * 数据库定义
 */
abstract class SymeVanRoomDatabase : RoomDatabase() {
    abstract fun getEventDao(): CbasDataDao
}
