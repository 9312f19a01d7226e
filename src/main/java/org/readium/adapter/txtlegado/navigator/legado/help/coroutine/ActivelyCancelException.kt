/*
 * Signals a deliberate cancellation and blanks the stack trace, so creating one costs little.
 */
package org.readium.adapter.txtlegado.navigator.legado.help.coroutine

import java.util.concurrent.CancellationException

/**
 * 自行取消
 */
class ActivelyCancelException : CancellationException() {

    /**
     * 关闭堆栈信息
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }
}
