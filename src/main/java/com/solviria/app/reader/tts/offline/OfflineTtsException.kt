/*
 * Defines the offline engine's errors as Readium TtsEngine errors, each with a fixed message.
 * Every subclass except Closed can carry the Throwable that caused it, wrapped in ThrowableError
 * to fit the Error-typed cause.
 */
package com.solviria.app.reader.tts.offline

import org.readium.navigator.media.tts.TtsEngine
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError

sealed class OfflineTtsException(
    override val message: String,
    override val cause: Error? = null,
) : TtsEngine.Error {
    /**
     * For the four variants whose cause is optional, a null Throwable leaves cause null instead of
     * being wrapped.
     */
    class VoiceUnavailable(cause: Throwable? = null) :
        OfflineTtsException("Offline voice unavailable", cause?.let { ThrowableError(it) })

    class ModelUnavailable(cause: Throwable? = null) :
        OfflineTtsException("Offline model unavailable", cause?.let { ThrowableError(it) })

    class ModelUpdating(cause: Throwable? = null) :
        OfflineTtsException("Offline model update in progress", cause?.let { ThrowableError(it) })

    class VoiceReferenceInvalid(cause: Throwable? = null) :
        OfflineTtsException("Offline voice reference invalid", cause?.let { ThrowableError(it) })

    /**
     * SynthesisFailed and PlaybackFailed require a Throwable, so their cause is never null.
     */
    class SynthesisFailed(cause: Throwable) :
        OfflineTtsException("Offline synthesis failed", ThrowableError(cause))

    class PlaybackFailed(cause: Throwable) :
        OfflineTtsException("Offline PCM playback failed", ThrowableError(cause))

    // The engine was closed before the request.
    class Closed : OfflineTtsException("Offline engine closed")
}
