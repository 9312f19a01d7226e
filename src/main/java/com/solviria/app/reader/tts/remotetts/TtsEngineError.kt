/*
 * Error type reported by the remote TTS engine; both subclasses carry the same cause and message
 * fields, and the provider maps either one to a generic playback error.
 */
package com.solviria.app.reader.tts.remotetts

import org.readium.navigator.media.tts.TtsEngine

sealed class TtsEngineError(override val cause: org.readium.r2.shared.util.Error?, override val message: String) : TtsEngine.Error {
    class DetailError(override val cause: org.readium.r2.shared.util.Error?, override val message: String) : TtsEngineError(cause, message)
    class CauseError(override val cause: org.readium.r2.shared.util.Error?, override val message: String) :
        TtsEngineError(cause, message)
}
