/*
 * Builds BridgeResult values tagged with a numeric code for each severity, and logs each one
 * before returning it. Every public factory goes through buildResult, which logs via logResult and
 * then wraps the code, message, traceId and data. Only createSuccess carries data; the others pass
 * null.
 */
package app.responses

import com.solviria.app.core.utils.log.LogLevel
import bridge.BridgeResult
import app.log.ReaderLogger

object FendeNexResultFactory {

    private fun buildResult(
        traceId: String,
        code: Int,
        message: String,
        data: Any?
    ): BridgeResult {
        // buildResult passes no level, so every result is logged at DEBUG.
        logResult(traceId, code, message, data)
        
        return BridgeResult(
            code = code,
            msg = message,
            traceId = traceId,
            data = data
        )
    }

    // 错误级别
    fun createError(
        traceId: String,
        message: String
    ): BridgeResult {
        // Codes run from 0 for success up to 3 for errors.
        return buildResult(traceId, 3, message, null)
    }

    // 错误级别
    fun createErrorFromThrowable(
        traceId: String,
        throwable: Throwable
    ): BridgeResult {
        // A throwable with no message yields msg "unknown error" with code 3.
        return buildResult(traceId, 3, throwable.message ?: "unknown error", null)
    }

    // 警告级别
    fun createWarning(
        traceId: String,
        message: String
    ): BridgeResult {
        return buildResult(traceId, 2, message, null)
    }

    // 信息级别
    fun createInfo(
        traceId: String,
        message: String
    ): BridgeResult {
        return buildResult(traceId, 1, message, null)
    }

    // 成功级别
    fun createSuccess(
        traceId: String,
        data: Any? = null,
        message: String = "success"
    ): BridgeResult {
        return buildResult(traceId, 0, message, data)
    }

    private fun logResult(
        traceId: String,
        code: Int,
        message: String,
        data: Any?,
        logLevel: LogLevel = LogLevel.DEBUG
    ) {
        // The template renders data with its toString, so a null payload appears as data=null.
        val logMessage = "traceId=$traceId code=$code msg=$message data=$data"
        
        when (logLevel) {
            LogLevel.VERBOSE -> ReaderLogger.verbose("FendeNexResultFactory", logMessage)
            LogLevel.DEBUG -> ReaderLogger.debug("FendeNexResultFactory", logMessage)
            LogLevel.INFO -> ReaderLogger.info("FendeNexResultFactory", logMessage)
            LogLevel.WARN -> ReaderLogger.warn("FendeNexResultFactory", logMessage)
            LogLevel.ERROR -> ReaderLogger.error("FendeNexResultFactory", logMessage)
            LogLevel.NONE -> { /* 不记录日志 */ }
        }
    }
}
