package log

import app.log.ReaderLogger

/** Short debug logging: `Logger.log(tag, message)` goes to ReaderLogger at debug level. */
object Logger {
    fun log(tag: String, message: String) = ReaderLogger.debug(tag, message)
}
