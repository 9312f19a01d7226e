/*
 * Opens one Room database per Environment, each in its own file named from the environment's
 * value. A synchronized companion accessor builds a database on first request for an environment
 * and returns the cached one after that.
 */
package com.solviria.mid.elk.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solviria.app.core.env.Environment
import elk.ElkLog
import data.eventlog.ElkEventDao
import data.eventlog.ElkEventEntity

/**
 * Room 数据库入口。
 *
 * - 按环境拆分数据库，命名为 `elk_{value}.db`。
 * - 内部维护 `Map<Environment, ElkDatabase>`，一个环境对应一个实例。
 * - 只暴露一个 `getInstance(context, environment)`，传入具体环境即可拿到对应的 Room 实例。
 */
@Database(
    entities = [ElkEventEntity::class],
    version = 1,
    exportSchema = true,
)
abstract class ElkDatabase : RoomDatabase() {

    abstract fun elkEventDao(): ElkEventDao

    companion object {

        /**
         * 多环境缓存：环境枚举 -> 对应环境的数据库实例。
         */
        private val instances: MutableMap<Environment, ElkDatabase> = mutableMapOf()

        /**
         * 获取指定环境的数据库实例。
         *
         * - 首次按环境调用时创建 Room 实例；
         * - 后续相同环境直接返回缓存实例；
         * - 不同环境返回不同实例。
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, environment: Environment): ElkDatabase {
            // The lock from @Synchronized makes this check and the later store one step, so two
            // threads cannot both build a database for the same environment.
            var db = instances[environment]
            if (db != null) return db

            val env = environment.value
            // For example, a value of "dev" gives the file elk_dev.db.
            val dbName = "elk_${env}.db"
            ElkLog.debug(
                "ElkDatabase",
                "打开 ELK 待发数据库: name=$dbName",
            )
            // The application context is used so the long-lived cached instance does not keep a
            // caller's Activity alive.
            db = Room.databaseBuilder(
                context.applicationContext,
                ElkDatabase::class.java,
                dbName,
            ).build()
            // Without this store, every call would build a new database over the same file.
            instances[environment] = db
            return db
        }
    }
}
