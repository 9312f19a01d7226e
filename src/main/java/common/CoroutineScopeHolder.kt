/*
 * Provides one shared coroutine scope on the IO dispatcher. Its supervisor job keeps one failed
 * child from cancelling its siblings, and its handler logs uncaught exceptions.
 */
package common

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.orhanobut.logger.Logger

object CoroutineScopeHolder {
    class ScopeExceptionHandler(
        key: CoroutineContext.Key<*>,
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Only the message is logged, so an exception with a null message leaves no log entry.
            exception.message?.let {
                Logger.e("SdkCoroutineScope$it")
            }
        }
    }

    /**
     * 长生命周期 SDK 全局唯一协程作用域。
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + ScopeExceptionHandler(CoroutineExceptionHandler.Key))
}
