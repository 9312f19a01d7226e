/*
 * Keeps at most one Room database open for the current user and publishes it through a StateFlow.
 * The init and close methods change state only while holding a shared lock. init builds a new
 * database only when the user changes or nothing is open. Before building, it clears the flow and
 * user, releases the old handle, then creates and publishes the new database. Subclasses supply
 * creation and release.
 */
package app.database

import android.content.Context
import androidx.room.RoomDatabase
import app.log.ReaderLogger
import com.solviria.app.core.env.Environment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 抽象 数据库
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
abstract class AbstractUserDatabaseManager<T : RoomDatabase>(
    protected val context: Context,
    env: Environment,
) : UserDatabaseManager<T> {

    protected val environment: Environment = env

    @Volatile
    private var currentUserId: String? = null

    private val lock = Any()

    protected val logTag: String by lazy { javaClass.simpleName }

    private val _databaseFlow = MutableStateFlow<T?>(null)

    /**
     * Exposed read-only and typed as RoomDatabase?, so collectors see the base type and observe
     * null whenever no database is open.
     */
    override val databaseFlow: StateFlow<RoomDatabase?> = _databaseFlow.asStateFlow()

    /**
     * 创建 Room 数据库
     */
    protected abstract fun createDatabase(context: Context, environment: Environment, userId: String): T

    /**
     * 释放 Room 数据库对应的数据库句柄
     */
    protected abstract fun releaseDatabase(userId: String?)

    override val database: T?
        get() = _databaseFlow.value

    /**
     * The flow is cleared before releaseDatabase runs, so collectors see null before the handle
     * goes away.
     */
    override fun close() {
        synchronized(lock) {
            ReaderLogger.info(logTag, "closeDatabase")
            val userId = currentUserId
            _databaseFlow.value = null
            currentUserId = null
            releaseDatabase(userId)
        }
    }

    /**
     * Calling init("a") twice creates the database once. If createDatabase throws, the flow and
     * user are already null, so the next init retries.
     */
    override fun init(userId: String) {
        synchronized(lock) {
            ReaderLogger.info(logTag, "initDatabase: userId=$userId")
            // 用户未变化且数据库已打开时无需重建
            if (currentUserId != userId || _databaseFlow.value == null) {
                val previousUserId = currentUserId
                _databaseFlow.value = null
                currentUserId = null
                releaseDatabase(previousUserId)
                val database = createDatabase(context, environment, userId)
                _databaseFlow.value = database
                currentUserId = userId
            }
        }
    }
}
