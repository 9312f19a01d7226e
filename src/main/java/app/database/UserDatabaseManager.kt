/*
 * Contract for a per-user Room database holder: init opens a user's database, close releases it,
 * and the properties expose it.
 */
package app.database

import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.StateFlow

/**
 * 抽象 数据库
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
interface UserDatabaseManager<T : RoomDatabase> {

    val database: T?

    val databaseFlow: StateFlow<RoomDatabase?>

    /**
     * 数据库切换时关闭数据库
     */
    fun close()

    /**
     * 用户切换 或者 需要修改数据库时调用 打开新的数据库
     */
    fun init(userId: String)
}
