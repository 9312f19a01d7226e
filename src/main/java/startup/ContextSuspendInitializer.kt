/*
 * Contract for startup work that suspends while initializing with a Context.
 */
package startup

import android.content.Context

/**
 * Context 参数的协程式初始化接口
 */
interface ContextSuspendInitializer : ProgressScope {
    suspend fun initSuspend(context: Context)
}
