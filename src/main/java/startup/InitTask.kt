package startup

import android.content.Context

/**
 * A suspending start task: the container runs it as a ContextSuspendInitializer, which calls
 * executeAsync.
 */
interface InitTask : ContextSuspendInitializer {

    suspend fun executeAsync(context: Context)

    override suspend fun initSuspend(context: Context) = executeAsync(context)
}
