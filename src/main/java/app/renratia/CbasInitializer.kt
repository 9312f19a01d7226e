/*
 * Sets up the SDK and reuses that setup on later calls. It opens the Room database, wraps it in a
 * DatabaseManager, initialises the shared config store and hands the config to ProcessorManager to
 * get a processor type. Any exception is logged, reported through EventTracker and turned into -1.
 * stopAllProcessors later triggers an upload on every registered processor.
 */
package app.renratia

import android.util.Log
import com.zenvivo.symevan.database.DatabaseHolder
import com.zenvivo.symevan.database.DatabaseManager
import com.zenvivo.symevan.database.SymeVanRoomDatabase
import config.CbasConfig
import com.orhanobut.logger.Logger
import common.EventTracker
import common.SharedConfigStore

/**
 * CBAS SDK 的初始化入口，管理数据库、处理器和生命周期注册。
 */
object CbasInitializer {

    /** CBAS Room 数据库实例 */
    private var roomDatabase: SymeVanRoomDatabase? = null

    /** CBAS DatabaseManager 实例 */
    var databaseManager: DatabaseManager? = null
        private set

    private fun reportError(cbasConfig: CbasConfig, errorMsg: String){
        EventTracker.reportInitDatabaseFailure(cbasConfig.appKey, cbasConfig.baseUrl, errorMsg)
    }

    /**
     * 初始化 CBAS SDK。
     *
     * - 获取或创建 Room 数据库
     * - 创建 DatabaseManager
     * - 初始化 [SharedConfigStore] 并注册处理器
     *
     * @return 处理器类型，失败时返回 -1
     */
    @Synchronized
    fun init(
        cbasConfig: CbasConfig
    ): Int {
        try {
            // Both values are reused on later calls, so only the first successful init opens the
            // database and the manager.
            roomDatabase = roomDatabase ?: DatabaseHolder.getDatabase(cbasConfig.application)
            databaseManager = databaseManager ?: DatabaseManager(roomDatabase!!)
            SharedConfigStore.init(cbasConfig.application)
            return ProcessorManager.registerProcessor(cbasConfig)
        } catch (e: Exception) {
            Logger.d("init error" + e.message)
            val errorMsg = Log.getStackTraceString(e)
            reportError(cbasConfig, errorMsg)
            return -1
        }

    }

    fun stopAllProcessors() {
        // Iterates over a clone so that changes to processMap during uploads cannot disturb the
        // index loop.
        val copied = ProcessorManager.processMap.clone()
        for (i in 0 until copied.size()) {
            val processor = copied.valueAt(i)
            processor.triggerUpload()
        }
    }
}
