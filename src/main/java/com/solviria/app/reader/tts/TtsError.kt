/*
 * Wraps the failures of each speech back end (remote service, offline engine, Android engine,
 * navigator, navigator factory and session opening) in one sealed hierarchy, so callers can handle
 * any speech failure with one exhaustive when. Each subclass passes a message and cause to
 * TtsError, but because it also overrides cause, reading cause returns the wrapped error itself.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError

sealed class TtsError(
    override val message: String,
    override val cause: Error? = null,
) : Error {

    /**
     * Request and response failures of the remote engine share this parent, so a when can match
     * either case or both at once.
     */
    sealed class RemoteTtsError(
        override val cause: TtsEngineError,
    ) : TtsError(cause.message, cause.cause) {

        class RemoteTtsRequestError(
            override val cause: TtsEngineError.CauseError,
        ) : RemoteTtsError(cause)

        class RemoteTtsResponseError(
            override val cause: TtsEngineError.DetailError,
        ) : RemoteTtsError(cause)
    }

    class OfflineTtsError(
        override val cause: OfflineTtsException,
    ) : TtsError(cause.message, cause.cause)

    sealed class AndroidEngineError(
        override val cause: AndroidTtsEngine.Error,
    ) : TtsError(cause.message, cause.cause) {

        class AndroidEngineFailure(
            override val cause: AndroidTtsEngine.Error.Synthesis,
        ) : AndroidEngineError(cause)

        /**
         * Accepts any engine error, including Synthesis, so AndroidEngineFailure is the narrower
         * of the two.
         */
        class AndroidEngineStateError(
            override val cause: AndroidTtsEngine.Error,
        ) : AndroidEngineError(cause)
    }

    class TtsNavigatorError(
        override val cause: TtsNavigator.Error.ContentError,
    ) : TtsError(cause.message, cause.cause)

    /**
     * Unlike its siblings, the factory error itself, not its cause, is handed up as the cause.
     */
    class TtsNavigatorFactoryError(
        override val cause: TtsNavigatorFactory.Error,
    ) : TtsError(cause.message, cause)

    /**
     * The message is fixed, and the exception is kept only by wrapping it in a ThrowableError.
     */
    class SessionOpenError(private val exception: Exception) : TtsError(
        message = "Could not open session.",
        cause = ThrowableError(exception),
    )
}
