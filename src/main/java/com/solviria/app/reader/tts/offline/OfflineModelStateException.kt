/*
 * Exception for offline model state errors, with a message and an optional wrapped cause.
 */
package com.solviria.app.reader.tts.offline

class OfflineModelStateException(message: String, cause: Throwable? = null) : Exception(message, cause)
