/*
 * Exception for offline voice asset failures; the cause defaults to null.
 */
package com.solviria.app.reader.tts.offline

class OfflineVoiceAssetException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
