/*
 * A cancellation exception that records no stack trace, so throwing it to stop work skips the cost
 * of capturing frames.
 */
package com.solviria.reader.nativ.legado.help.coroutine

import java.util.concurrent.CancellationException

/**
 * 表示主动取消操作。
 */
class ActivelyCancelException : CancellationException() {
    /**
     * 移除堆栈信息。
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = arrayOf()
        return this
    }
}
