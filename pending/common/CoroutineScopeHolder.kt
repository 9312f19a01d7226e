package common

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.a1_2
import kotlinx.coroutines.o0_2
import kotlinx.coroutines.p2_2
import logging.Logger2

object CoroutineScopeHolder {
    class ScopeExceptionHandler(
        key: CoroutineContext.Key<*>,
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.message?.let {
                Logger2.error("SdkCoroutineScope$it")
            }
        }
    }

    /**
     * 长生命周期 SDK 全局唯一协程作用域。
     */
    val scope = o0_2.a(a1_2.b() + p2_2.b() + ScopeExceptionHandler(CoroutineExceptionHandler.Key))
}
