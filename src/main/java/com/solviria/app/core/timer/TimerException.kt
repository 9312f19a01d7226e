package com.solviria.app.core.timer

/**
 * 定时器异常
 *
 * @property errorCode 错误码
 * @property message 错误信息
 * @property cause 原因
 */
class TimerException(
    val errorCode: Int,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {
    
    companion object {
        /**
         * Fixed so serialized instances stay compatible when the class changes.
         */
        private const val serialVersionUID = 7853816760761477779L
        
        // 错误码常量
        const val ERROR_TASK_NOT_FOUND = 1
        /**
         * Codes are plain Ints compared by value; each new reason needs a distinct number so
         * callers can tell failures apart.
         */
        const val ERROR_TASK_ALREADY_RUNNING = 2
        const val ERROR_INVALID_DURATION = 3
        const val ERROR_TASK_ALREADY_COMPLETED = 4
    }
}
