/*
 * Contract for startup work that runs synchronously with a Context.
 */
package startup

import android.content.Context

/**
 * Context 参数的初始化接口
 */
interface ContextInitializer : ProgressScope {
    fun initialize(context: Context)
}
